/*
 * Checks that both Google configurations read their keys from a profile's encrypted parameters,
 * hand them back decrypted, and keep them out of toString. The Vision case reuses the profile
 * built in GoogleOcrEngineConvertTest. The Document AI case first shows that a profile without a
 * key is refused, then adds the key and checks the decrypted key, the processor type and batch
 * support.
 */
package daltetec.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import scanclient.model.index.OCRProfile;
import scanclient.util.EncryptUtils;

import daltetec.extract.GoogleDocumentAIProcessorType;
import daltetec.google.documentai.GoogleDocumentAIConfig;

class ConfigFromProfileTest {

    @Test
    void visionConfigDecryptsTheKey() {
        // The profile stores the Vision key encrypted with EncryptUtils, so getKey must return the
        // decrypted value.
        GoogleOcrConfig config = GoogleOcrConfig.getConfigFromProfile(GoogleOcrEngineConvertTest.profile(), 0);
        assertEquals("secret-key", config.getKey());
        assertFalse(config.toString().contains("secret-key"), config.toString());
        assertEquals("https://vision.googleapis.com", config.getHost());
        // The profile sets no connection limit, so the optional stays empty.
        assertTrue(config.getMaxConnections().isEmpty());
    }

    @Test
    void documentAiConfigDecryptsTheKeyAndRefusesAProfileWithout() {
        OCRProfile profile = new OCRProfile();
        profile.setName("docai");
        profile.addParameter("docai_bucket", "bucket");
        profile.addParameter("docai_processor_type", "INVOICE");
        // Without docai_apikey the profile is refused, and the message names the profile.
        RuntimeException e = assertThrows(RuntimeException.class, () -> GoogleDocumentAIConfig.getConfigFromProfile(profile));
        assertEquals("Google DocumentAI profile 'docai' does not have a json key", e.getMessage());

        // The same profile object is reused; only the missing key parameter is added.
        profile.addParameter("docai_apikey", EncryptUtils.encryptString("{\"type\":\"service_account\"}"));
        GoogleDocumentAIConfig config = GoogleDocumentAIConfig.getConfigFromProfile(profile);
        assertEquals("{\"type\":\"service_account\"}", config.getJsonKey());
        assertFalse(config.toString().contains("service_account"), config.toString());
        assertEquals(GoogleDocumentAIProcessorType.INVOICE, config.getProcessorType());
        // With INVOICE as the processor type, the config reports that it can batch process.
        assertTrue(config.canBatchProcess());
    }
}
