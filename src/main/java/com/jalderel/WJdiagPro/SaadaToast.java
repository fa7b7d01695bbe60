/*
 * Turns events from the diagnostic code into Handler messages, and runs confirm-and-choice dialogs
 * whose answers come back the same way. Each send method puts its values into a Bundle under fixed
 * keys and posts it to the shared toastHandler with a fixed what code. The handler's thread, not
 * the caller, then acts on it. showDialog builds and shows an AlertDialog, and a DialogThread
 * polls the button result and reports it through sendTestMiscMessage as code 28. Three native
 * methods supply a list index, the string sent as code 30, and a per-index tag.
 */
package com.jalderel.WJdiagPro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

class SaadaToast {
	
	private Context context;
	/**
	 * Receives every message, so it must be set before any send method runs; each of them calls
	 * obtainMessage on it.
	 */
	private Handler toastHandler = null ;
	/**
	 * Set when a DialogThread is built and cleared by its finish; nothing in this class reads it.
	 */
	private boolean dialogActive = false;
	/**
	 * Only stored and returned by setEnabled and isEnabled; no send method checks it.
	 */
	private boolean enabled = false;
	
	
	
	SaadaToast(Context context,Handler toastHandler) {
		this.context = context;
		this.toastHandler = toastHandler;
	}
	
	/**
	 * Index of the item that starts checked in the type 2 dialog.
	 */
	public native int BodyCountrycodeJNI();
	public native String BodyCountrycodeStrJNI();
	/**
	 * Maps a type 2 list index to the tag that run posts in hex.
	 */
	public native int BodyCountrycodeTagJNI(int countryIndex);
	
	/**
	 * obtainMessage sets both the what code and the target handler, so sendMessage queues code 1
	 * on the handler's looper whatever thread calls it.
	 */
	void sendToast(String text) {
		Message msg = toastHandler.obtainMessage(1);
		Bundle bundle = new Bundle();
		bundle.putString("toasts", text);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	/**
	 * Returns at once; the answer arrives later as a code 28 message, and for type 4 in mode 0
	 * also as code 31. The DialogThread constructor calls show, so this must run on a thread that
	 * can show a dialog for the given context.
	 */
	void showDialog(String dialogText, int what,int mode) {
		new DialogThread(dialogText, what,mode);
	}
	
	/**
	 * Code 13; ShowFaultCodes calls this when a fault row is tapped, passing the code's digit
	 * pairs and a category word.
	 */
	void sendStartFault(String fault1,String fault2) {
		Message msg = toastHandler.obtainMessage(13);
		Bundle bundle = new Bundle();
		bundle.putString("startlfault1", fault1);										
		bundle.putString("startlfault2", fault2);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendFault(String fault1,String fault2,String fault3) {
		Message msg = toastHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("fault1", fault1);											
		bundle.putString("fault2", fault2);
		bundle.putString("fault3", fault3);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	/**
	 * Code 6 carries six strings under keys car1 to car6 in one message, so the handler gets them
	 * together.
	 */
	void sendCarInfo(String car1, String car2, String car3, String car4, String car5, String car6) {
		
		Message msg = toastHandler.obtainMessage(6);
		Bundle bundle = new Bundle();
		bundle.putString("car1", car1);
		bundle.putString("car2", car2);
		bundle.putString("car3", car3);
		bundle.putString("car4", car4);
		bundle.putString("car5", car5);
		bundle.putString("car6", car6);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	void setEnabled(boolean e) {
		enabled = e;
	}
	
	boolean isEnabled() {
		return enabled;
	}

	/**
	 * Codes 24, 25 and 26 carry only a fixed placeholder under toastl, so the what code itself is
	 * the signal. The same key also carries real text for sendToastLine's code 2.
	 */
	void sendNoticeA() {
		Message msg = toastHandler.obtainMessage(24);
		Bundle bundle = new Bundle();
		bundle.putString("toastl", "x");												
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendToastLine(String text) {
		Message msg = toastHandler.obtainMessage(2);
		Bundle bundle = new Bundle();
		bundle.putString("toastl", text);												
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	/**
	 * Code 14 uses keys lfaultl1 and lfaultl2, which are distinct from the lfault1 to lfault3 keys
	 * of code 12.
	 */
	void sendLowFault(String fault1,String fault2) {
		Message msg = toastHandler.obtainMessage(14);
		Bundle bundle = new Bundle();
		bundle.putString("lfaultl1", fault1);
		bundle.putString("lfaultl2", fault2);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendLowFaultCodes(String fault1,String fault2,String fault3) {                   // for low fault codes
		Message msg = toastHandler.obtainMessage(12);
		Bundle bundle = new Bundle();
		bundle.putString("lfault1", fault1);
		bundle.putString("lfault2", fault2);
		bundle.putString("lfault3", fault3);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	void sendNoticeB() {
		Message msg = toastHandler.obtainMessage(25);
		Bundle bundle = new Bundle();
		bundle.putString("toastl", "x");												
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendProgress(String value) {
		Message msg = toastHandler.obtainMessage(10);
		Bundle bundle = new Bundle();
		bundle.putString("progresstxt", value);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	void sendDebug(String deb1,String deb2) {
		Message msg = toastHandler.obtainMessage(22);                               //  for debug
		Bundle bundle = new Bundle();
		bundle.putString("deb1",deb1 );
		bundle.putString("deb2", deb2);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	void sendMaximumValues(String max1,String max2,String max3) {
		Message msg = toastHandler.obtainMessage(20);
		Bundle bundle = new Bundle();
		bundle.putString("maximumvalues", max1);
		bundle.putString("maximumvalues2", max2);
		bundle.putString("maximumvalues3", max3);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendNoticeC() {
		Message msg = toastHandler.obtainMessage(26);
		Bundle bundle = new Bundle();
		bundle.putString("toastl", "x");												
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}
	
	void sendCarDetect(String car) {
		Message msg = toastHandler.obtainMessage(11);
		Bundle bundle = new Bundle();
		bundle.putString("cardetect",car );
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	/**
	 * Code 4 with a constant payload; only the code matters to the receiver.
	 */
	void sendAbi() {
		Message msg = toastHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("abi", "suva" );
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	void sendLiveData(String reply) {
		Message msg = toastHandler.obtainMessage(15);
		Bundle bundle = new Bundle();
		bundle.putString("livedata", reply);
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	/**
	 * Code 30; the native string is read at send time on the caller's thread, not when the handler
	 * runs.
	 */
	void sendCarVin() {
		Message msg = toastHandler.obtainMessage(30);
		Bundle bundle = new Bundle();
		bundle.putString("carvin", BodyCountrycodeStrJNI());
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	void sendDieselTestStulem(String reply) {
		Message msg = toastHandler.obtainMessage(18);
		Bundle bundle = new Bundle();
		bundle.putString("mootordieselteststulem", reply);
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	/**
	 * Codes 7 and 8 (sendPwcAlt) both send one space under the same pwc key, so the handler tells
	 * them apart only by what.
	 */
	void sendPwc() {
		Message msg = toastHandler.obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putString("pwc", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}
	
	void sendDieselTestSil(String msg) {
		Message message = toastHandler.obtainMessage(19);
		Bundle bundle = new Bundle();
		bundle.putString("mootordieseltestsil", msg);
		message.setData(bundle);
		this.toastHandler.sendMessage(message);
	}
	
	void sendLubaModuleId() {
		Message msg = toastHandler.obtainMessage(16);
		Bundle bundle = new Bundle();
		bundle.putString("lubamoodulid", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	void sendAbsPf(String reply) {
		Message msg = toastHandler.obtainMessage(21);
		Bundle bundle = new Bundle();
		bundle.putString("abspf", reply);
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}
	
	void sendPwcAlt() {
		Message msg = toastHandler.obtainMessage(8);
		Bundle bundle = new Bundle();
		bundle.putString("pwc", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}
	
	void sendTestMiscEdasi(String reply) {
		Message msg = toastHandler.obtainMessage(27);
		Bundle bundle = new Bundle();
		bundle.putString("testmiscedasi", reply);
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	void sendDieselTests() {
		Message msg = toastHandler.obtainMessage(17);
		Bundle bundle = new Bundle();
		bundle.putString("mootordieseltests", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}

	/**
	 * Code 28 is the route by which every DialogThread answer reaches the handler.
	 */
	void sendTestMiscMessage(String msg) {
		Message message = toastHandler.obtainMessage(28);
		Bundle bundle = new Bundle();
		bundle.putString("testmiscmessage", msg);
		message.setData(bundle);
		this.toastHandler.sendMessage(message);
	}
	
	void sendScrollUp() {
		Message msg = toastHandler.obtainMessage(29);
		Bundle bundle = new Bundle();
		bundle.putString("scrollup", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}
	
	void sendAbsBleed(String message) {
		Message msg = toastHandler.obtainMessage(34);
		Bundle bundle = new Bundle();
		bundle.putString("absbleed1", message);
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);	
	}

	/**
	 * Besides direct calls, the type 4 dialog's Ok button sends this code in mode 0, from the UI
	 * thread.
	 */
	void sendEmcEdasi() {
		Message msg = toastHandler.obtainMessage(31);
		Bundle bundle = new Bundle();
		bundle.putString("emcedasi", " ");
		msg.setData(bundle);
		this.toastHandler.sendMessage(msg);
	}
	
	/**
	 * One dialog per instance. The constructor builds and shows it, then start launches run, which
	 * polls choice and selected. Click listeners write those fields on the UI thread, which is why
	 * they are volatile.
	 */
	private class DialogThread extends Thread {
		
		/**
		 * Cleared by finish to end the polling loop.
		 */
		volatile boolean running;
		/**
		 * Dialog kind 1 to 4 from showDialog's what; it picks both the dialog that is built and
		 * how run reports its answer.
		 */
		int type;
		int mode; 
		volatile int choice = -1; // 0 = cancel, 1 = confirm
		/**
		 * List index last tapped in types 2 and 3; -1 until an item is tapped.
		 */
		volatile int selected;
	
		DialogThread(String dialogText, int what,int mode) {
			// All fields are set before show and start, so run never sees them unset.
			dialogActive = true;
			selected = -1;
			choice = -1;
			running = true;
			this.mode = mode;
			this.type = what;
			AlertDialog alert = null;
			AlertDialog.Builder adb;

			switch (this.type) {
			case 1:
				adb = new AlertDialog.Builder(context);
				adb.setMessage(dialogText);
				adb.setTitle("");
				adb.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice = 1;
							}
						});
				adb.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								choice = 0;
							}
						});
				alert = adb.create();
				break;
			case 2:
				// The order of these items is the index space passed to BodyCountrycodeJNI and
				// BodyCountrycodeTagJNI; reordering them changes which tag gets sent.
				final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(context,
							android.R.layout.select_dialog_singlechoice);

				countryAdapter.add("Germany");
				countryAdapter.add("Mexico");
				countryAdapter.add("Rest of World");
				countryAdapter.add("United States");
				countryAdapter.add("Gulf Coast");
				countryAdapter.add("Europe");
				countryAdapter.add("Japan");
				countryAdapter.add("Malaysia");
				countryAdapter.add("Indonesia");
				countryAdapter.add("Australia");
				countryAdapter.add("UK");
				countryAdapter.add("Venezuela");
				countryAdapter.add("Canada");

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(dialogText);
				// Starts with the native index checked. Tapping another item only records it, and
				// the dialog stays open until a button is pressed.
				builder.setSingleChoiceItems(countryAdapter,BodyCountrycodeJNI(),
							 new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
											int which) {
										selected = which;
								}
							});
				builder.setPositiveButton("Change",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice = 1;
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice = 0;
							}
						});
				alert = builder.create();
				break;
			case 3:
				final ArrayAdapter<String> transmitterAdapter = new ArrayAdapter<String>(context,
							android.R.layout.select_dialog_singlechoice);

				transmitterAdapter.add("Transmitter 1");
				transmitterAdapter.add("Transmitter 2");
				transmitterAdapter.add("Transmitter 3");
				transmitterAdapter.add("Transmitter 4");

				AlertDialog.Builder transmitterBuilder = new AlertDialog.Builder(context);
				transmitterBuilder.setTitle(dialogText);
				// -1 means no item starts checked.
				transmitterBuilder.setSingleChoiceItems(transmitterAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
											int which) {
										selected = which;
								}
							});
				transmitterBuilder.setPositiveButton("Change",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice = 1;
							}
						});
				transmitterBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice = 0;
							}
						});
				alert = transmitterBuilder.create();
				break;
			// This dialog has only an Ok button, so only a dismissal sets choice to 0. In mode 0,
			// Ok also posts code 31 straight from the UI thread.
			case 4:
				adb = new AlertDialog.Builder(context);
				adb.setMessage(dialogText);
				adb.setTitle("");
				adb.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								choice = 1;
								if (mode==0) {
									sendEmcEdasi();
								}
							}
						});

				alert = adb.create();
				break;

			default:
				// Unknown types return before show and start, so no dialog appears and no thread
				// runs.
				return;
			}
			// Back or a tap outside the dialog answers as Cancel does.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							choice = 0;
						}
					});
			// The thread starts only after every listener is attached, so run sees any click.
			alert.show();
			this.start();
		}

		/**
		 * Called right after each reported answer; the loop exits once the current sleep ends.
		 */
		void finish() {
			running = false;
			dialogActive = false;
		}

		// polls the dialog result every 100 ms until a choice is made
		@Override
		public void run() {

			// Each pass checks choice once and then sleeps. An answer is therefore posted within
			// about 100 ms of the click, and only once, since finish follows each send.
			while (running) {
				switch (type) {
				case 1:
					// Yes/cancel answers are reported only in mode 1. Other modes just stop.
					if (mode==1) {
						switch (choice) {
						case 1:
							sendTestMiscMessage("KysiMisYes");
							this.finish();
							break;
						case 0:
							sendTestMiscMessage("KysiMisNo");
							this.finish();
							break;
						}
					} else if (choice != -1) {
						this.finish();
					}
					break;
				case 2:
					switch (choice) {
					case 1:
						// Example: if the tag for the picked index is 26, Integer.toString gives
						// "1a" and the message is "KysiMisBCC 1a".
						sendTestMiscMessage("KysiMisBCC "+ Integer.toString(BodyCountrycodeTagJNI(selected),16));
						this.finish();
						break;
					case 0:
						sendTestMiscMessage("KysiMisNo");
						this.finish();
						break;
					}
					break;
				case 3:
					switch (choice) {
					case 1:

						// selected is 0-based, so picking the third item sends "PDTransmitter 3";
						// Cancel sends the prefix alone.
						sendTestMiscMessage("PDTransmitter "+ Integer.toString(selected+1));
						this.finish();
						break;
					case 0:
						sendTestMiscMessage("PDTransmitter");
						this.finish();
						break;
					}
					break;
				case 4:
					// Mode 1 reports Ok as "KysiMisYes". Other modes, and a dismissal, just stop,
					// because mode 0 already posted code 31 in the click handler.
					if (mode ==1 && choice==1) {
							sendTestMiscMessage("KysiMisYes");
							this.finish();
					} else {
						if (choice != -1) {
							this.finish();
						}
					}
					break;
				}
				// SystemClock.sleep does not throw InterruptedException, so the loop needs no try
				// block.
				SystemClock.sleep(100);
			}
		}
	}
	
}             // end of SaadaToast class
