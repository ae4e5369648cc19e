// Stand-in for the host application that loads this plug-in: a document splitting profile.
package scanclient.model.index;

public class DocSplitProfile extends RecognitionProfile {
}
