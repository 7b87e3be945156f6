package nfctag;

import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in tag: Robolectric's own shadow of BasicTagTechnology only sets a flag on
 * connect and close, so the tag service is never asked and NfcA.transceive finds no technology
 * connected. This shadow takes its place with no methods of its own, so the platform's code runs
 * and connects through the tag's service (MemoryTag).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
