// Stand-in (test side): an NFC sticker (NDEF tag) for the app to write and read; see the class comment.
package standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for an NDEF sticker, for tests: it keeps the message written to it and, on each
 * discovery, hands the app what Android's NFC service hands it: an android.nfc.Tag with the Ndef
 * technology and its extras (the message read at discovery, a writable sticker), in an intent with
 * EXTRA_TAG, EXTRA_ID and EXTRA_NDEF_MESSAGES. The sticker itself answers the tag's calls in place of
 * the NFC service's tag binder (INfcTag). Robolectric's shadow of Ndef.connect() only flags the
 * technology as connected, so the tag comes connected to Ndef, as the real connect() leaves it.
 */
public class StandInTag implements InvocationHandler {

    private static final byte[] ID = {4, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F};

    /** The NDEF message on the sticker; null while it is blank. */
    public NdefMessage message = null;

    /** The intent Android delivers with the given action on discovering this sticker. */
    public Intent discovered(String action) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, this);
        Tag tag = new Tag(ID, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 1L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        Intent intent = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, ID);
        return message == null ? intent : intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
            case "isNdef":
                return true;
            case "ndefWrite":
                message = (NdefMessage) args[1];
                return 0;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
