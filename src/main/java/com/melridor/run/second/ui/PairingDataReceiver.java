/*
 * Reassembles pairing responses that arrive split across Bluetooth broadcast packets, then turns
 * the finished payload into pairing steps on PairingActivity. The top two bits of each packet's
 * first byte mark it as a single (00), first (01), middle (11) or last (10) packet. The low five
 * bits carry a sequence number. Packet bodies are appended as hex text to the activity's
 * codeBuilder. connectedFlag and connectionState carry the reassembly state from one broadcast to
 * the next. A 0x03 payload also fills the static pair time, code, id and firmware version fields.
 */
package com.melridor.run.second.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.util.RunUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* 自訂廣播接收器，傳回Bluetooth廣播(服務)事件資訊 */
class PairingDataReceiver extends BroadcastReceiver {

	private final PairingActivity activity;

	PairingDataReceiver(PairingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("ACTION_DATA_AVAILABLE_820i")) {

			/* 本次接收資料的指令計數(從00開始)與資料 */
			boolean toUtilize = false;
			byte[] data = intent.getByteArrayExtra("RECEIVE_RAWDATA");
			if (data == null || data.length == 0) {
				return;
			}
			// 每接受一筆資料，歸零一次緩衝區(從buffer的index[0]開始接收)
			StringBuilder hexRead = new StringBuilder(data.length);
			// 每收進一個BYTE的資料，轉換成16進位的字串(例如:30 30 31 32...) 
			for (int index = 0, bound = data.length; index < bound; index++) {
				hexRead.append(String.format("%02X ", data[index]));
			}

			// 把傳進來的ByteArray Data的第一個byte(index=0)轉成8位元字串
			String eightByteString = RunUtils.formatBinary8(String.format(
					"%02X", data[0]));
			// 把Index 0~1 取出, 代表資料的行數
			String chapterString = eightByteString.substring(0, 2);
			// 把Index 3~7 取出, 代表資料的編號
			String attributeString = eightByteString.substring(3, 8);

			// Example: a first byte of 0x45 becomes 01000101. That gives chapter 01 and attribute
			// bits 00101, which is sequence number 5; bit 2 is not used.
			if (chapterString.equals("00")) {
				// 如果傳進來的資料是第0行
				this.activity.codeBuilder = new StringBuilder();
				// A single packet replaces the buffer and is used at once, without touching
				// connectedFlag or the sequence number.
				for (int i = 1; i < data.length; i++) {
					// 把傳進來的Byte資料都塞入
					this.activity.codeBuilder.append(String.format("%02X ", data[i]));
				}
				toUtilize = true;
			} else if (chapterString.equals("01")) {
				// 如果是第1行
				// 把flag變更成true表示因為開始有資料進來了
				this.activity.connectedFlag = true;
				// 記下開頭資料的編號
				this.activity.connectionState = Integer.parseInt(attributeString, 2);
				// A first packet restarts the buffer and opens a sequence. Its payload is not used
				// until a matching last packet arrives.
				this.activity.codeBuilder = new StringBuilder();
				for (int i = 1; i < data.length; i++) {
					// 把傳進來的Byte資料都塞入
					this.activity.codeBuilder.append(String.format("%02X ", data[i]));
				}
			} else if (chapterString.equals("11")) {
				// 如果不是第1行，但是開頭標記為true時
				if (this.activity.connectedFlag) {
					// 把attribute字串以二進位轉成int
					int connectState = Integer.parseInt(attributeString, 2);
					// 判斷編號是否連續（31之後回到0）
					if ((connectState - this.activity.connectionState) == 1
							|| (this.activity.connectionState == 31
									&& connectState == 0)) {
						// 就把index[1]之後的資料加入
						this.activity.connectionState = connectState;
						// Only the next number in order gets here; after 31, only 0 is accepted. A
						// skipped or repeated packet is dropped, and the sequence keeps waiting
						// for the expected number.
						for (int i = 1; i < data.length; i++) {
							this.activity.codeBuilder.append(String.format("%02X ", data[i]));
						}
					}
				}
			} else if (chapterString.equals("10")) {
				// 查查看是不是最後一行
				if (this.activity.connectedFlag) {
					int connectState = Integer.parseInt(attributeString, 2);
					if ((connectState - this.activity.connectionState) == 1
							|| (this.activity.connectionState == 31
									&& connectState == 0)) {
						this.activity.connectionState = connectState;
						for (int i = 1; i < data.length; i++) {
							this.activity.codeBuilder.append(String.format("%02X ", data[i]));
						}
						// Clearing the flag closes the sequence, so later middle or last packets
						// are ignored until a new first packet arrives.
						this.activity.connectedFlag = false;
						toUtilize = true;
					}
				}
			}

			if (!toUtilize) {
				return;
			}

			// The spaces between hex pairs are removed so that BigInteger can parse the whole
			// payload as one hex number.
			String pairHex = this.activity.codeBuilder.toString().replace(" ", "");
			if (pairHex.length() == 0) {
				this.activity.onPairingBack();
				return;
			}

			// toByteArray returns a two's-complement form. Leading zero bytes are dropped, and a
			// payload starting at 0x80 or above gains a zero byte in front, so the indexes below
			// count from that result. Example: hex 0013 yields the single byte 0x13.
			byte[] pairByteArray = new BigInteger(pairHex, 16).toByteArray();

			// Pair Command:0x13
			switch (pairByteArray[0]) {
			case 19:
				// 用戶輸入設備配對碼
				this.activity.onPairingStart();
				break;

			case 3:
				// 設備顯示匹配碼
				if (pairByteArray.length < 10) {
					// A 0x03 payload needs at least ten bytes: the command, four time bytes, four
					// code bytes, and the pair id at index 9.
					this.activity.onPairingBack();
					break;
				}
				// 取得Pair id
				PairingActivity.pairCommandId = pairByteArray[9];

				// 清空Time
				PairingActivity.pairTime = "";
				// 清空Code
				PairingActivity.pairCode = "";
				// Temp Byte Array
				byte[] temp_array = new byte[4];

				// Bytes 1 to 4 hold the time as a little-endian int. Example: 10 00 00 00 gives
				// 16.
				for (int i = 0; i < temp_array.length; i++) {
					temp_array[i] = pairByteArray[i + 1];
				}

				// 計算時間
				PairingActivity.pairTime = String.valueOf((ByteBuffer.wrap(temp_array).order(ByteOrder.LITTLE_ENDIAN).getInt()));

				// Bytes 5 to 8 are printed one by one as signed decimals, so 01 02 03 04 gives
				// "1234".
				for (int i = 0; i < temp_array.length; i++) {
					temp_array[i] = pairByteArray[i + 1 + temp_array.length];
				}

				String codeString = String.format("%d%d%d%d", temp_array[0],
						temp_array[1], temp_array[2], temp_array[3]);

				PairingActivity.pairCode = codeString;

				// 計算Firmware Version
				int fvLen = 0;
				// The firmware text starts at byte 10 and ends at the first zero byte or at the
				// end of the array.
				for (int i = 10; i < pairByteArray.length; i++) {
					if (pairByteArray[i] == 0) {
						break;
					}
					fvLen++;
				}
				if (fvLen != 0) {
					byte[] fvBuffer = new byte[fvLen];
					for (int i = 0; i < fvBuffer.length; i++) {
						// The offset 1 + 4 + 4 + 1 equals 10, matching the start index used while
						// counting.
						fvBuffer[i] = pairByteArray[i + 1 + temp_array.length
								+ temp_array.length + 1];
					}

					try {
						PairingActivity.firmwareVersion = new String(fvBuffer, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}

				this.activity.onPairingStop();
				break;

			default:
				this.activity.onPairingBack();
				break;
			}

		} else {
			// Any broadcast with a different action calls onPairingBack.
			this.activity.onPairingBack();
		}
	}

}
