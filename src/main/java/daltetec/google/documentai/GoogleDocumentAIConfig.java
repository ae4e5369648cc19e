/*
 * Holds Document AI connection settings (project, location, bucket, processor id and type, service
 * key as JSON text or as a file, URL override), built through chained setters or from a
 * recognition profile's parameters. initCreds must be called before getCreds returns anything but
 * null; it builds credentials from the key file in preference to the JSON text. Batch processing
 * counts as available only when a bucket name is set. Equality and hashing cover the text and file
 * settings but leave out processorType and the built credentials.
 */
package daltetec.google.documentai;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import scanclient.model.index.RecognitionProfile;
import scanclient.util.EncryptUtils;
import scanclient.util.StringUtils;

import daltetec.extract.GoogleDocumentAIProcessorType;

public class GoogleDocumentAIConfig {
    /**
     * Location codes for the US and EU regions.
     */
    public static final String LOCATION_CODE_US = "us";
    public static final String LOCATION_CODE_EU = "eu";

    private String projectId;
    private String location;
    private String bucketName;
    private String processor;
    private GoogleDocumentAIProcessorType processorType;
    private String jsonKey;
    private File jsonKeyFile;
    private String urlOverride;

    /**
     * Null until initCreds succeeds; not part of equals or hashCode.
     */
    private GoogleCredentials creds;

    public String getProjectId() {
        return projectId;
    }

    /**
     * Each setter returns this, so calls chain as in getConfigFromProfile.
     */
    public GoogleDocumentAIConfig setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public GoogleDocumentAIConfig setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public GoogleDocumentAIConfig setBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public String getProcessor() {
        return processor;
    }

    public GoogleDocumentAIConfig setProcessor(String processor) {
        this.processor = processor;
        return this;
    }

    public GoogleDocumentAIProcessorType getProcessorType() {
        return processorType;
    }

    public GoogleDocumentAIConfig setProcessorType(GoogleDocumentAIProcessorType processorType) {
        this.processorType = processorType;
        return this;
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public GoogleDocumentAIConfig setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
        return this;
    }

    public File getJsonKeyFile() {
        return jsonKeyFile;
    }

    public GoogleDocumentAIConfig setJsonKeyFile(File jsonKeyFile) {
        this.jsonKeyFile = jsonKeyFile;
        return this;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    public GoogleDocumentAIConfig setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
        return this;
    }

    public GoogleCredentials getCreds() {
        return creds;
    }

    /**
     * The key file wins when both are set, so jsonKey is then ignored; with neither set a
     * RuntimeException is thrown, and any IOException from reading or parsing the key propagates
     * with creds left unchanged.
     */
    public void initCreds() throws IOException {
        if (jsonKeyFile != null) {
            try (FileInputStream fis = new FileInputStream(jsonKeyFile)) {
                creds = GoogleCredentials.fromStream(fis);
            }
        } else if (jsonKey != null) {
            try (ByteArrayInputStream stream = new ByteArrayInputStream(jsonKey.getBytes())) {
                creds = GoogleCredentials.fromStream(stream);
            }
        } else throw new RuntimeException("Attempt to initialize Google Document AI engine without a Google Cloud key file");
    }

    public boolean canBatchProcess() {
        // False for a null or empty bucket name; e.g. bucketName "" gives false, "scans" gives
        // true.
        return !StringUtils.nullOrEmpty(getBucketName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Pattern-matching instanceof also binds the cast value, so subclass instances can compare
        // equal.
        if (!(o instanceof GoogleDocumentAIConfig that)) return false;

        // Null-safe comparison: two null fields count as equal, a null against a non-null does
        // not.
        if (projectId != null ? !projectId.equals(that.projectId) : that.projectId != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null) return false;
        if (bucketName != null ? !bucketName.equals(that.bucketName) : that.bucketName != null) return false;
        if (processor != null ? !processor.equals(that.processor) : that.processor != null) return false;
        if (urlOverride != null ? !urlOverride.equals(that.urlOverride) : that.urlOverride != null) return false;
        if (jsonKey != null ? !jsonKey.equals(that.jsonKey) : that.jsonKey != null) return false;
        // processorType and creds are not compared, so configs differing only there are equal.
        return jsonKeyFile != null ? jsonKeyFile.equals(that.jsonKeyFile) : that.jsonKeyFile == null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, with the usual multiplier of 31, so equal
        // configs get equal hashes.
        int result = projectId != null ? projectId.hashCode() : 0;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (bucketName != null ? bucketName.hashCode() : 0);
        result = 31 * result + (processor != null ? processor.hashCode() : 0);
        result = 31 * result + (urlOverride != null ? urlOverride.hashCode() : 0);
        result = 31 * result + (jsonKey != null ? jsonKey.hashCode() : 0);
        result = 31 * result + (jsonKeyFile != null ? jsonKeyFile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The key text is printed as '***' when present and as null when absent; the key file path
        // is printed as is.
        return "GoogleDocumentAIConfig{" +
                "projectId='" + projectId + '\'' +
                ", location='" + location + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", processor='" + processor + '\'' +
                ", jsonKey=" + (jsonKey != null ? "'***'" : null) +
                ", jsonKeyFile=" + jsonKeyFile +
                ", urlOverride=" + urlOverride +
                '}';
    }

    public static GoogleDocumentAIConfig getConfigFromProfile(RecognitionProfile profile) {
        // Missing profile parameters are passed on to the setters unchanged.
        String projectId = profile.getParameter("docai_project_id");
        String location = profile.getParameter("docai_location");
        String bucketName = profile.getParameter("docai_bucket");
        String jsonKey = profile.getParameter("docai_apikey");
        // Only the key is required; a null or empty key fails with the profile's name in the
        // message.
        if (StringUtils.nullOrEmpty(jsonKey))
            throw new RuntimeException(String.format("Google DocumentAI profile '%s' does not have a json key", profile.getName()));
        String processorId = profile.getParameter("docai_processor_id");
        String processorType = profile.getParameter("docai_processor_type");
        String urlOverride = profile.getParameter("docai_url_override");

        // The stored key parameter is decrypted before being kept, so jsonKey holds the usable
        // JSON text.
        GoogleDocumentAIConfig configuration = new GoogleDocumentAIConfig()
                .setProjectId(projectId)
                .setLocation(location)
                .setBucketName(bucketName)
                .setProcessor(processorId)
                .setUrlOverride(urlOverride)
                .setJsonKey(EncryptUtils.decryptString(jsonKey));
        // valueOf needs the exact name of an enum constant and throws IllegalArgumentException
        // otherwise; a missing or empty type leaves processorType null.
        if (!StringUtils.nullOrEmpty(processorType))
            configuration.setProcessorType(GoogleDocumentAIProcessorType.valueOf(processorType));
        return configuration;
    }
}
