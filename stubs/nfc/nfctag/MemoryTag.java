/*
 * All the tag's state lives in this object, and the calls ignore their handle and technology, so
 * every call reaches the same tag.
 */
package nfctag;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for an NFC tag held to the phone: an in-memory NfcA tag with its UID, SAK and ATQA,
 * pages of 4 bytes that the READ command (0x30) returns 16 bytes of (the UID and its check bytes
 * in pages 0 to 2, as on a Type 2 tag), an NDEF message or none, and formatable or not. It plays
 * the phone's NFC service for that tag (the hidden binder android.nfc.INfcTag), so the real
 * android.nfc classes (Tag, NfcA, Ndef, NdefFormatable) talk to it as to the NFC controller.
 * The NDEF data area is the pages after page 3; a message larger than it fails to write.
 */
public class MemoryTag extends INfcTag.Stub {
	private static final int HANDLE = 1;

	private final byte[] mUid;
	private final short mSak;
	private final byte[] mAtqa;
	private final byte[] mPages;
	private final boolean mFormatable;
	private boolean mNdef;
	private NdefMessage mMessage;

	/** uid: 7 bytes; message: the NDEF message on the tag, or null for a tag without NDEF. */
	public MemoryTag(byte[] uid, int sak, byte[] atqa, int pages, NdefMessage message, boolean formatable) {
		mUid = uid;
		mSak = (short) sak;
		mAtqa = atqa;
		mPages = new byte[pages * 4];
		mPages[0] = uid[0];
		mPages[1] = uid[1];
		mPages[2] = uid[2];
		mPages[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
		System.arraycopy(uid, 3, mPages, 4, 4);
		mPages[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
		mNdef = message != null;
		mMessage = message;
		mFormatable = formatable;
	}

	/** The tag as the phone discovers it when touched: its technologies and their extras. */
	public Tag touch() {
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, mSak);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, mAtqa);
		Bundle second = new Bundle();
		int tech;
		if (mNdef) {
			tech = TagTechnology.NDEF;
			second.putParcelable(Ndef.EXTRA_NDEF_MSG, mMessage);
			second.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize());
			second.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
			second.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		} else if (mFormatable) {
			tech = TagTechnology.NDEF_FORMATABLE;
		} else {
			return new Tag(mUid, new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, HANDLE, 0, this);
		}
		return new Tag(mUid, new int[] { TagTechnology.NFC_A, tech }, new Bundle[] { nfcA, second }, HANDLE, 0, this);
	}

	/** The NDEF message the tag holds now, or null. */
	public NdefMessage message() {
		return mMessage;
	}

	private int maxSize() {
		// data area minus the NDEF TLV's type and length bytes
		return mPages.length - 16 - 2;
	}

	public int connect(int handle, int technology) {
		return ErrorCodes.SUCCESS;
	}

	public int reconnect(int handle) {
		return ErrorCodes.SUCCESS;
	}

	public int[] getTechList(int handle) {
		return touch().getTechCodeList();
	}

	public boolean isNdef(int handle) {
		return mNdef;
	}

	/**
	 * Always present here, whereas a real tag is reported gone once it leaves the field.
	 */
	public boolean isPresent(int handle) {
		return true;
	}

	/**
	 * Only a two-byte READ is answered; any other command fails, whereas a real Type 2 tag also
	 * answers WRITE.
	 */
	public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		if (data.length != 2 || data[0] != 0x30) {
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		}
		// READ: four pages from the one asked for, rolling over past the last page
		byte[] response = new byte[16];
		for (int i = 0; i < 16; i++) {
			response[i] = mPages[((data[1] & 0xff) * 4 + i) % mPages.length];
		}
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
	}

	public NdefMessage ndefRead(int handle) {
		return mMessage;
	}

	public int ndefWrite(int handle, NdefMessage msg) {
		if (!mNdef || msg.toByteArray().length > maxSize()) {
			return ErrorCodes.ERROR_IO;
		}
		// The message is kept as an object and never written into the pages, so a later READ does
		// not show it, unlike on a real tag.
		mMessage = msg;
		return ErrorCodes.SUCCESS;
	}

	public int ndefMakeReadOnly(int handle) {
		return ErrorCodes.ERROR_IO;
	}

	public boolean ndefIsWritable(int handle) {
		return true;
	}

	public int formatNdef(int handle, byte[] key) {
		if (!mFormatable) {
			return ErrorCodes.ERROR_IO;
		}
		mNdef = true;
		return ErrorCodes.SUCCESS;
	}

	public Tag rediscover(int handle) {
		return touch();
	}

	public int setTimeout(int technology, int timeout) {
		return ErrorCodes.SUCCESS;
	}

	public int getTimeout(int technology) {
		return 0;
	}

	public void resetTimeouts() {
	}

	public boolean canMakeReadOnly(int ndefType) {
		return false;
	}

	public int getMaxTransceiveLength(int technology) {
		return 253;
	}

	public boolean getExtendedLengthApdusSupported() {
		return false;
	}

	public boolean isTagUpToDate(long cookie) {
		return true;
	}
}
