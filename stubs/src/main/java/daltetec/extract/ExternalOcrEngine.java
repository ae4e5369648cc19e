// Stand-in for the host application that loads this plug-in: an engine that recognises the text of page images.
package daltetec.extract;

import java.awt.Dimension;

import com.imagetrust.resources.Resource;

import daltetec.model.ocr.OcrPageInfo;

public interface ExternalOcrEngine extends ExternalEngine {

    OcrPageInfo getPage(Resource inImage) throws OcrException;

    OcrPageInfo getPage(Resource inImage, String imageHash) throws OcrException;

    long getMaxFileSize();

    boolean hasDimensionLimitations();

    Dimension getMaxDimensions();

    Dimension getMinDimensions();

    boolean hasPixelLimitations();

    long getMaxPixelCount();
}
