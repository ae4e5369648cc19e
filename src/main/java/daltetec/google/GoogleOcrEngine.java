/*
 * Runs text recognition on one image through a remote annotate endpoint and turns the result into
 * the internal OCR page model. getPage drives the flow. makeRecognitionRequest lazily builds the
 * pooled HTTP client and the JSON mapper, then getRecognitionResponse posts a JSON body whose
 * base64 image is streamed in by createPayloadInputStreamEntity. The reply is deserialized,
 * checked for an error, and passed to convert, which rebuilds the zone, paragraph, line, word and
 * char tree with rotated, relative bounding boxes. The client and pool live until close, after
 * which the next request initializes them again; testAuthenticate uses a throwaway engine to check
 * host and key with a request that has no body.
 */
package daltetec.google;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.reflect.VisibilityFilter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.MultiSet;
import org.apache.commons.collections4.multiset.HashMultiSet;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileUtils;
import scanclient.util.ImageUtils;

import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.OcrException;
import daltetec.google.dto.request.Feature;
import daltetec.google.dto.request.FeatureType;
import daltetec.google.dto.request.GVisionRequest;
import daltetec.google.dto.request.Image;
import daltetec.google.dto.request.Request;
import daltetec.google.dto.response.Block;
import daltetec.google.dto.response.BoundingPoly;
import daltetec.google.dto.response.BreakType;
import daltetec.google.dto.response.DetectedLanguage;
import daltetec.google.dto.response.FullTextAnnotation;
import daltetec.google.dto.response.GVisionResponse;
import daltetec.google.dto.response.Page;
import daltetec.google.dto.response.Paragraph;
import daltetec.google.dto.response.Symbol;
import daltetec.google.dto.response.Vertex;
import daltetec.google.dto.response.Word;
import daltetec.model.ocr.OcrChar;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrParagraph;
import daltetec.model.ocr.OcrUnit;
import daltetec.model.ocr.OcrWord;
import daltetec.model.ocr.OcrZone;
import com.diffplug.common.base.Errors;
import daltetec.util.G2DHelper;
import daltetec.util.SensitiveLogger;

public class GoogleOcrEngine implements ExternalOcrEngine {
	private static final Logger logger = LogManager.getLogger(GoogleOcrEngine.class);
	private static final Logger sensitiveLogger = LogManager.getLogger(SensitiveLogger.class);

	private static final String textDetectionUri = "/v1/images:annotate";
	private static final String apiKeyQueryParamName = "key";
	/**
	 * Used as the connect, pool-lease and socket timeout alike, in milliseconds (60 s).
	 */
	private static final int requestTimeout = 60 * 1000;
	/**
	 * Pool size used when the profile gives no connection count; initialize adds 5 to whichever
	 * value applies.
	 */
	private static final int defaultConnManagerMaxTotal = 10;
	/** baseLine is approximately 1/5 of the way to the bottom */
	private static final float BASELINE_RATIO = 0.8f;
	/**
	 * U+2010 HYPHEN, added as a char when the service reports a hyphenated line break.
	 */
	private static final char HYPHEN = '\u2010';
	
	/**
	 * Static and so shared by every engine; each instance's first initialize builds a new one, and
	 * both request serialization and response parsing use it.
	 */
	private static Genson genson;

	// Multi-threaded http client
	private PoolingHttpClientConnectionManager connManager;
	private CloseableHttpClient closeableHttpClient;

	/**
	 * Volatile so the unlocked first check in initialize sees the fields assigned before it; close
	 * clears it so the next request rebuilds the client.
	 */
	private volatile boolean initialized = false;

	private final GoogleOcrConfig config;

	/**
	 * Only reads the profile; no network resources are created until the first request or
	 * testAuthenticate calls initialize.
	 */
	public GoogleOcrEngine(OCRProfile profile, int maxConnections) {
		config = GoogleOcrConfig.getConfigFromProfile(profile, maxConnections);
	}

	private void initialize() {
		if (!initialized) {
			// Double-checked locking on the class object, so instances that initialize at the same
			// moment also wait for each other.
			synchronized(GoogleOcrEngine.class) {
				if (!initialized) {
					logger.info("Initializing Engine");
					connManager = new PoolingHttpClientConnectionManager();
					int maxConns = config.getMaxConnections().orElse(defaultConnManagerMaxTotal);
					// Five connections above the configured count, e.g. maxConnections 4 gives a
					// pool of 9; the per-route limit equals the total because every request goes
					// to the configured host.
					connManager.setMaxTotal(maxConns+5);
					connManager.setDefaultMaxPerRoute(connManager.getMaxTotal());
					logger.info("Creating connection pool with {} connections", connManager.getMaxTotal());

					// Create master http client
					RequestConfig requestConfig = RequestConfig.custom()
							.setConnectTimeout(requestTimeout)
							.setConnectionRequestTimeout(requestTimeout)
							.setSocketTimeout(requestTimeout).build();

					HttpClientBuilder clientbuilder = HttpClients.custom()
							.setConnectionManager(connManager)
							.setDefaultRequestConfig(requestConfig);

					closeableHttpClient = clientbuilder.build();

					// Set up genson to serialize fields only, skipping transient and static ones
					genson = new GensonBuilder().useIndentation(true).useMethods(false).useFields(true,
							new VisibilityFilter(Modifier.TRANSIENT, Modifier.STATIC)).setSkipNull(true).create();
					
					// Set last, after every field it guards has been assigned.
					initialized = true;
					logger.info("Google OCR Engine initialization success");
				}
			}
		}
	}

	/**
	 * Validates host and key by posting to the annotate endpoint with no body; any status above
	 * 299 becomes an OcrException carrying the service's message. Both the response and the
	 * temporary engine are closed on every path.
	 */
	public static void testAuthenticate(OCRProfile profile) throws Exception {
		CloseableHttpResponse response = null;
		GoogleOcrEngine engine = null;
		try {
			engine  = new GoogleOcrEngine(profile, 1);
			engine.initialize();
			// Credentials
			String host = engine.config.getHost();
			String key = engine.config.getKey();
			HttpPost request;

			request = prepareHttpPost(host, key, textDetectionUri);
			logger.debug(String.format("Google OCR authenticate will execute with host=%s, endpoint=%s", host, textDetectionUri));
			response = engine.closeableHttpClient.execute(request);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if (responseStatusCode > 299) {
				logger.debug("Google OCR authentication response code {} for host={}, endpoint={}",
						responseStatusCode, host, textDetectionUri);
				// The body is expected to be JSON with a "message" field, which is located by
				// plain string search rather than parsed.
				String jsonResponse = EntityUtils.toString(response.getEntity());
				logger.debug(jsonResponse);
				// Pull the error message out of the JSON response.
				int beginIndex = jsonResponse.indexOf("\"message\": \"") + "\"message\": \"".length();
				String errorMessage = jsonResponse.substring(beginIndex, jsonResponse.indexOf("\"", beginIndex+1));
				throw new Exception(errorMessage);
			}
		} catch (Exception e) {
			String msg = String.format("Google OCR authentication error -> %s", e.getMessage());
			logger.error(msg, e);
			throw new OcrException(msg, e);
		} finally {
			if (response != null) {
				response.close();
			}
			if (engine != null) {
				engine.close();
			}
		}
	}

	private GVisionResponse makeRecognitionRequest(Resource inImage, GoogleOcrConfig config) throws IOException, OcrException {
		try {
			initialize(); // needs to be initialized before proper usage
			logger.debug("Making recognition request");
			String jsonString = getRecognitionResponse(inImage, config);
			// Parsed with the Genson set up in initialize; the error check runs before returning,
			// so an error reply never reaches convert.
			GVisionResponse result = genson.deserialize(jsonString, GVisionResponse.class);
			checkForErrorAndThrow(result);
			return result;
		} catch (Throwable e) {
			String msg = String.format("Google OCR recognition request error: %s", e.getMessage());
			logger.error(msg, e);
			// An OcrException raised deeper passes through unchanged; anything else, including
			// errors, is wrapped with its message.
			throw !(e instanceof OcrException)
					? new OcrException(msg, e)
					: (OcrException)e;
		}
	}

	/**
	 * Posts the request and returns the response body as a string; the request entity reads the
	 * image lazily while the body is being sent.
	 */
	private String getRecognitionResponse(Resource inImage, GoogleOcrConfig config) throws OcrException, URISyntaxException, IOException {
		HttpPost httpRequest;
		HttpEntity responseEntity;
		
		httpRequest = prepareHttpPost(config.getHost(), config.getKey(), textDetectionUri);
		
		// The entity reads from this stream while execute writes the body, so the stream must stay
		// open until execute returns.
		try (InputStream is = inImage.getInputStream()) {
			InputStreamEntity entity = createPayloadInputStreamEntity(is);
			httpRequest.setEntity(entity);
			
			logger.trace("Sending request");
			long now = System.currentTimeMillis();
			try (CloseableHttpResponse response = closeableHttpClient.execute(httpRequest)) {
				logger.trace("Request took {} ms", System.currentTimeMillis() - now);
				responseEntity = response.getEntity();
				if (responseEntity == null) {
					throw new OcrException("Google OCR HTTP request error: Null response");
				}
		
				int responseStatusCode = response.getStatusLine().getStatusCode();
				// Only 200 is accepted; any other status fails before the body is read, so an
				// error body from the service is not parsed here.
				if (responseStatusCode != HttpStatus.SC_OK) {
					String msg = String.format("Google OCR recognition HTTPS request error %d: %s", responseStatusCode, response.getStatusLine().getReasonPhrase());
					logger.error(msg);
					throw new OcrException(msg);
				}
		
				String jsonString = EntityUtils.toString(responseEntity);
				// Guarded so the JSON string is only compacted when tracing is on.
				if (sensitiveLogger.isTraceEnabled()) {
					sensitiveLogger.trace(String.format("Google OCR recognizePrintedText response is %d for host=%s, endpoint=%s",
							responseStatusCode, config.getHost(), textDetectionUri));
					// The regex removes each run of spaces, together with any newlines before it,
					// shrinking indented JSON to nearly one line.
					sensitiveLogger.trace("json=" + jsonString.replaceAll("\\n* +", ""));
				}
				return jsonString;
			}
		}
	}

	/** Use data streaming & base64 at the same time
	 * to save memory & heap space.
	 * @param is
	 * @return
	 * @throws OcrException 
	 */
	private InputStreamEntity createPayloadInputStreamEntity(InputStream is) throws OcrException {

		// A marker to place in the JSON string. It will get replaced by the actual b64 content.
		// look at writeTo() to understand how it's used 
		final String IMGMARKER = "<imgB64>"; 

		// A single request with one DOCUMENT_TEXT_DETECTION feature; the image content is the
		// marker, so the serialized JSON has a place to splice in the data.
		GVisionRequest request = new GVisionRequest();
		request.requests = new Request[1];
		request.requests[0] = new Request();
		request.requests[0].features = new Feature[1];
		request.requests[0].features[0] = new Feature();
		request.requests[0].features[0].type = FeatureType.DOCUMENT_TEXT_DETECTION;
		request.requests[0].image = new Image();
		request.requests[0].image.content = IMGMARKER;
		final String json = genson.serialize(request); // Now json has marker.
		// The body is produced in writeTo while the client sends it, reading the image stream
		// once; no content length is set.
		return new InputStreamEntity(is) {
			public void writeTo(OutputStream outStream) throws IOException {
				// Its close does nothing, so closing the base64 encoder below flushes the last
				// bytes and padding without closing the real connection stream.
				OutputStream mutedOutputStream = new FilterOutputStream(outStream) {
					@Override
					public void close() throws IOException {
						/* leave this output stream open so more data
						 can be written after we're done with b64 */
					}
				};
				// Char indexes from the String serve as byte offsets into the UTF-8 bytes, which
				// match as long as every char up to the marker is single-byte. E.g. a marker at 40
				// sends bytes 0 to 39, then the base64 image, then everything after the marker's 8
				// chars.
				int p1 = json.indexOf(IMGMARKER);
				int p2 = p1 + IMGMARKER.length();
				byte[] jsonInBytes = json.getBytes(StandardCharsets.UTF_8);
				outStream.write(jsonInBytes, 0, p1);
				OutputStream base64OutStream
				= Base64.getEncoder().wrap(mutedOutputStream);
				FileUtils.copyStream(is, base64OutStream);
				// Must close before the JSON tail is written: closing emits the final partial
				// group and padding, which would otherwise land after the closing quote.
				base64OutStream.close();
				outStream.write(jsonInBytes, p2, jsonInBytes.length - p2);
				outStream.close();
			}
		};
	}

	/** For posterity only - this remains here to help explain
	 * what this fixed ugliness is actually trying to do.
	 * I leave it as an alternative but is obviously terrible
	 * because the base64 string is a lot of extra memory that
	 * can be an issue with large images.
	 * @param inImage
	 * @return
	 * @throws OcrException
	 */
	@SuppressWarnings("unused")
	private HttpEntity createPayloadStringEntity(Resource inImage) throws OcrException {
		try {
			// Need to create a properly formated json request
			String imgB64;
			try (InputStream fis = inImage.getInputStream()) {
				imgB64 = Base64.getEncoder().encodeToString(fis.readAllBytes()); // more heap space hopefully released when fis closes
			}
			GVisionRequest request = new GVisionRequest();
			request.requests = new Request[1];
			request.requests[0] = new Request();
			request.requests[0].features = new Feature[1];
			request.requests[0].features[0] = new Feature();
			request.requests[0].features[0].type = FeatureType.DOCUMENT_TEXT_DETECTION;
			request.requests[0].image = new Image();
			request.requests[0].image.content = imgB64;
			String json = genson.serialize(request); // More heap space on top of the b64 String encode
			return new StringEntity(json);
		} catch (IOException e) {
			throw new OcrException(e);
		}
		
	}

	/** 
	 * Convert a google result element to an internal scangear ocr model.
	 * Will make conversions for units, change bboxes, etc
	 * to normal internal conventions.
	 * 
	 */
	OcrPageInfo convert(GVisionResponse response, RenditionInfo rendInfo) {
		// Only the first response and its first page are used, matching the single-image request
		// built above.
		FullTextAnnotation fte = response.responses[0].fullTextAnnotation;
		OcrPage page;
		Block[] blocks;
		int rot;
		if (fte == null) {
			// No text
			page = initPage(rendInfo.getWidth(), rendInfo.getHeight(), rendInfo.dpiXget(), rendInfo.dpiYget(), 0, 0, getLang(null));
			blocks = new Block[0];
			rot = 0;
		} else {
			Page pg = fte.pages[0];
			// The rotation most blocks share, see getPageRotation; it also decides in initPage
			// whether width and height swap.
			rot =  getPageRotation(pg.blocks);
			int plang;
			// A missing page property gives language -1, the same as having no languages.
			if (pg.property != null) {
				plang = getLang(pg.property.detectedLanguages);
			} else {
				plang = getLang(null);
			}
			page = initPage(pg.width, pg.height, rendInfo.dpiXget(), rendInfo.dpiYget(), rot, pg.confidence, plang);
			blocks = pg.blocks;
		}
		
		// Built from the possibly swapped page size and the negated rotation; every setBBox call
		// below goes through this one helper.
		G2DHelper helper = new G2DHelper(page.getWidth(), page.getHeight(), -rot);
		int lowConfidenceBlockCount = 0;
		// Sentinels outside the 0 to 1 range, so the first low block sets both; e.g. blocks at 0.4
		// and 0.55 log the range [0.4, 0.55].
		float lowEnd = 1.1f;
		float highEnd = 0f;
		for (Block b: blocks) {
			// Blocks under 0.60 are only counted for the warning below; they are still converted.
			if (b.confidence < 0.60) {
				lowConfidenceBlockCount++;
				lowEnd = Math.min(lowEnd, b.confidence);
				highEnd = Math.max(highEnd, b.confidence);
			}
			OcrZone zone = new OcrZone();
			setBBox(zone, helper, b.boundingBox);
			zone.setOrientation(OcrZone.ZoneOrientation.Normal);
			for (Paragraph pa: b.paragraphs) {
				OcrParagraph paragraph = new OcrParagraph();
				setBBox(paragraph, helper, pa.boundingBox);
				// The service gives no lines, so a new line starts after each symbol whose break
				// type is a line break, and lines can cross word boundaries inside a paragraph.
				OcrLine line = new OcrLine();
				for (Word w : pa.words) {
					OcrWord word = new OcrWord();
					setBBox(word, helper, w.boundingBox);
					
					for (Symbol s: w.symbols) {
						DetectedLanguage[] detectedLanguages = s.property != null ? s.property.detectedLanguages : null;
						// Only the first char of the symbol text is kept.
						OcrChar c = getChar(s.text.charAt(0), helper, page, s.boundingBox, s.confidence, detectedLanguages);
						// Vertices 0 and 2 are taken as opposite corners; a vertical span of 7 px
						// or less, e.g. 5 px, drops the char, but its line break is still handled
						// below.
						if (Math.abs(s.boundingBox.vertices[2].y - s.boundingBox.vertices[0].y) > 7) {
							// Skip unreasonably small text. It's usually misidentified comma, apostrophe,
							// or other punctuation.
							word.add(c);
						}
						// A break closes the current word and line; an empty word is dropped and
						// an empty line is not added to the paragraph.
						if (hasLineBreak(s)) {
							// Deal with line breaks
							if (word.hasChars()) {
								// Only a HYPHEN break adds the char, sized like the symbol and
								// placed just right of it.
								if (s.property.detectedBreak.type == BreakType.HYPHEN) {
									// Render the hyphen as a new char
									// and extend the word bBox to include it
									OcrChar hyphen = getChar(HYPHEN, helper, page, getHyphenBBox(s.boundingBox),
											1.0f, detectedLanguages);
									word.add(hyphen);
									extendBBox(word, hyphen);
								}
								line.add(word);
								word = new OcrWord();
							}
							if (line.hasChars() ) {
								paragraph.add(line);
							}
							line = new OcrLine();
						}
					}
					// Words not closed by a break end here and stay on the current line.
					if (word.hasChars()) {
						line.add(word);
					}
				}
				// The paragraph's last line is added here when no break closed it; empty
				// paragraphs and zones are skipped as well.
				if (line.hasChars()) {
					paragraph.add(line);
				}
				if (paragraph.hasLines()) {
					zone.add(paragraph);
				}
			}
			if (zone.hasParagraphs()) {
				page.add(zone);
			}
		}
		if (lowConfidenceBlockCount > 0) {
			logger.warn("{} blocks have low confidence in the range [{}, {}]",
					lowConfidenceBlockCount, lowEnd, highEnd);
		}
		
		if (page.hasZones()) {
			// Do this minimal cleanup here so that our lives are
			// easier later
			page.prune();
			page.determineBoxes(false);
			page.adjustBBoxes();
			page.adjustConfidences();
			fixFontstuff(page);
			page.determineTextAttrs();
			if (config.isMinimizeWords()) {
				page.convertWordsToDynamic();
			}
		}
		// The supplier hands back this same page object on every call.
		return new OcrPageInfo(() -> page, rot);
	}

	/** 
	 * Extend a RECTANGULAR bbox to include another object
	 * @param u
	 * @param include
	 */
	private static void extendBBox(OcrUnit u, OcrUnit include) {
		// createUnion returns a new rectangle, so the unit's box is replaced rather than edited.
		Rectangle2D extended = u.getbBox().createUnion(include.getbBox());
		u.setbBox(extended);
	}

	private static BoundingPoly getHyphenBBox(BoundingPoly poly) {
		// Moves the symbol's axis-aligned bounds right by their own width, e.g. x 100 with width
		// 20 becomes x 120 with width 20.
		Rectangle bb = poly.getBoundingBox();
		bb.setLocation(bb.x+bb.width, bb.y);
		return BoundingPoly.fromRectangle(bb);
	}

	/**
	 * The point size is computed from the box setBBox has just made relative, so setBBox must run
	 * first; the font type is always SansSerif.
	 */
	private static OcrChar getChar(char cp, G2DHelper helper, OcrPage page,
			BoundingPoly poly, float confidence, DetectedLanguage[] langs) {
		OcrChar c = new OcrChar(cp);
		setBBox(c, helper, poly);
		c.setPointSize(calcPoints(page, c.getbBox()));
		c.setFontType(OcrUnit.FontType.SansSerif);
		c.setLanguage(getLang(langs));
		c.setConfidence(confidence);
		return c;
	}

	/**
	 * A null property or a null break means no line break; otherwise the break type's isLineBreak
	 * decides.
	 */
	static boolean hasLineBreak(Symbol s) {
		return s.property != null && s.property.detectedBreak != null
				&& s.property.detectedBreak.type.isLineBreak();
	}

	/**
	 * Determine the global rotation of a block object (and on up to a page)
	 * 
	 * @param blocks
	 * @return
	 */
	static int getPageRotation(Block[] blocks) {
		// Counts each block's rotation, and the most common value wins, e.g. 0, 0, 90 gives 0;
		// with no blocks the set is empty and the result is 0.
		HashMultiSet<Integer> cc = new HashMultiSet<>();
		for (Block block: blocks) {
			int o = getPolyRotation(block.boundingBox);
			cc.add(o);
		}
		if (cc.entrySet().isEmpty()) {
			return 0;
		}
		MultiSet.Entry<Integer> i = cc.entrySet().stream().max(Comparator.comparing(MultiSet.Entry::getCount)).get();
		return i.getElement();
	}

	private static OcrPage initPage(int width, int height, double dpiX, double dpiY, int rot, double confidence, int lang) {
		// True for 90 and 270; e.g. rot 90 on a 2550 x 3300 image gives a page 3300 wide and 2550
		// high, with the DPI values swapped to match.
		boolean swapDims = rot%180 > 0;
		OcrPage page = new OcrPage();
		// The page box is the unit square, the reference for all relative child boxes.
		page.setbBox(new Rectangle2D.Double(0, 0, 1.0, 1.0));
		page.setWidth(swapDims ? height : width);
		page.setHeight(swapDims ? width : height);
		page.setDpiX(swapDims ? dpiY : dpiX);
		page.setDpiY(swapDims ? dpiX : dpiY);
		page.setConfidence(confidence);
		page.setLanguage(lang);
		// The replacement Char for text that doesn't meet the
		// confidence threshold:
		page.setRejectChar('\uFFFD');
		return page;
	}

	/**
	 * Set the bounding box for a unit. Accounts for rotation
	 * in image dimenions. Also changes Google's absolute
	 * measurements and oddball coordinates into the normal
	 * ScanGear relative double measurements.
	 * @param u
	 * @param poly
	 */
	private static void setBBox(OcrUnit u, G2DHelper helper, BoundingPoly poly) {
		// The absolute polygon is untranslated by the helper, made relative, then reduced to its
		// axis-aligned bounds, so a rotated polygon becomes its enclosing rectangle.
		Shape rAbs = poly.getPath(); // Absolute bounding poly
		rAbs = helper.untranslateShape(rAbs);
		
		Shape rRel = helper.getRel(rAbs);
		Rectangle2D uBBox = rRel.getBounds2D();
		u.setbBox(uBBox);
	}

	/** The rotation of the poly independent of global orientation */
	static int getPolyRotation(BoundingPoly box) {
		// Decided from where vertex 0 lies relative to vertices 1 and 3, checked in the order 0,
		// 90, 180, 270; a polygon matching none counts as 0.
		Vertex v0 = box.vertices[0];
		Vertex v1 = box.vertices[1];
		Vertex v3 = box.vertices[3];
		if (v0.leftOf(v1) && v0.aboveOf(v3)) {
			return 0;
		} else if (v0.rightOf(v3) && v0.aboveOf(v1)) {
			return 90;
		} else if (v0.belowOf(v3) && v0.rightOf(v1)) {
			return 180;
		} else if (v0.belowOf(v1) && v0.leftOf(v3)) {
			return 270;
		} else {
			return 0;
		}
		
	}

	/**
	 * Null gives -1. Otherwise the code with the highest confidence wins, the first one on ties,
	 * and an empty array falls back to en with confidence 0.
	 */
	private static int getLang(DetectedLanguage[] detectedLanguages) {
		double conf = 0.0;
		String lang;
		if (detectedLanguages == null) {
			return -1;
		} else {
			lang = "en";
			for (DetectedLanguage l: detectedLanguages) {
				if (l.confidence > conf) {
					lang = l.languageCode;
					conf = l.confidence;
				}
			}
		}

		if (conf < 0.75) {
			logger.trace("Language {} was detected with less than 75% confidence ({})", lang, conf);
		}
		// Keeps only the base language, e.g. pt-BR becomes pt, before mapping it to the engine's
		// numeric id.
		if (lang.contains("-")) {
			lang = lang.substring(0, lang.indexOf('-'));
		}
		return NuanceOcrConfig.NuanceOcrLanguage.fromISO639_1(lang).getCsdkId();
	}

	/**
	 * Same formula as the rectangle version, but from the absolute pixel height and without the 8
	 * pt floor.
	 */
	@Deprecated
	private static Float calcPoints(OcrPage page, Symbol s) {
		double pxHeight = Math.abs(s.boundingBox.vertices[2].y - s.boundingBox.vertices[0].y);
		pxHeight *= BASELINE_RATIO;
		double dpi = page.getDpiY(); // DPI of the input image in px per inch
		double px = dpi / 72.0; // 72 pts per inch in the postscript notation
		double ptSize = pxHeight / px;
		ptSize = Math.round(ptSize * 2.0f) / 2.0f;
		return (float) ptSize;
	}

	/**
	 * Relative height times page height gives pixels; 80% of that is divided by dpi/72 px per
	 * point and rounded to the nearest half point. E.g. height 0.01 on a 3300 px, 300 dpi page
	 * gives 33 px, then 26.4 px, then 6.336 pt, reported as 6.5. Results under 1 become 8.
	 */
	private static float calcPoints(OcrPage page, Rectangle2D bbox) {
		double dpi = page.getDpiY(); // DPI of the input image in px per inch
		int ph = page.getHeight();
		double pxHeight = bbox.getHeight()*ph;
		pxHeight *= BASELINE_RATIO;
		double px = dpi / 72.0; // 72 pts per inch in the postscript notation
		double ptSize = pxHeight / px;
		ptSize = Math.round(ptSize * 2.0f) / 2.0f;
		if (ptSize < 1) {
			ptSize = 8f;
		}
		return (float) ptSize;
	}

	/**
	 * Fill in a default baseline and point size, derived from the
	 * line's bounding box, for every line, word and char that
	 * doesn't have one yet.
	 * @param page
	 */
	private static void fixFontstuff(OcrPage page) {
		List<OcrLine> lines = page.getLines();
		for (OcrLine l : lines) {
			Rectangle2D.Double bb = l.getbBox();
			float pts = calcPoints(page, l.getbBox());
			// The baseline sits 80% of the way down the line box, e.g. y 0.5 and height 0.02 give
			// 0.516.
			double baseline = bb.y + bb.height*BASELINE_RATIO;
			// A baseline or size already on the line wins and is the value passed on to its words
			// and chars.
			if (l.getBaseLine() == null) {
				l.setBaseLine(baseline);
			} else {
				baseline = l.getBaseLine();
			}
			if (l.getPointSize() == null) {
				l.setPointSize(pts);
			} else {
				pts = l.getPointSize();
			}
			List<OcrWord> words = l.getWords();
			for (OcrWord w: words) {
				if (w.getBaseLine() == null) {
					w.setBaseLine(baseline);
				}
				if (w.getPointSize() == null) {
					w.setPointSize(pts);
				}
			}
			// Chars are taken from the line directly, not through its words.
			List<OcrChar> chars = l.getChars();
			for (OcrChar c: chars) {
				if (c.getBaseLine() == null) {
					c.setBaseLine(baseline);
				}
				if (c.getPointSize() == null) {
					c.setPointSize(pts);
				}
			}
		}
	}

	@Override
	public OcrPageInfo getPage(Resource inImage) throws OcrException {
		return getPage(inImage, null);
	}

	@Override
	public OcrPageInfo getPage(Resource inImage, String imageHash) throws OcrException {
		try {
			GVisionResponse result = makeRecognitionRequest(inImage, config);
			// Read from the file for size and DPI: convert always uses the DPI, and uses the size
			// only when no text was found.
			RenditionInfo rendInfo = ImageUtils.getImageSize(inImage.getAsFile());
			OcrPageInfo opi = convert(result, rendInfo);
			// The hash may be null, as it is from the one-argument overload.
			opi.getOcrPage().setSourceImgHash(imageHash);
			return opi;
		} catch (IOException ioe) {
			throw new OcrException(ioe);
		}
	}

	@Override
	public RecognitionEngine getRecognitionEngine() {
		return RecognitionEngine.OCR_GOOGLE;
	}

	@Override
	public long getMaxFileSize() {
		// 20 MB
		return GoogleOcrConfig.MAX_FILE_SIZE;
	}

	@Override
	public boolean hasDimensionLimitations() {
		return true;
	}

	@Override
	public Dimension getMaxDimensions() {
		return new Dimension(GoogleOcrConfig.MAX_WIDTH, GoogleOcrConfig.MAX_HEIGHT);
	}

	@Override
	public Dimension getMinDimensions() {
		return new Dimension(0, 0);
	}

	@Override
	public boolean hasPixelLimitations() {
		return false;
	}

	@Override
	public long getMaxPixelCount() {
		return Long.MAX_VALUE;
	}

	@Override
	public void close() {
		// An engine that was never initialized has nothing to release; failures while closing are
		// suppressed, and clearing the flag lets a later request rebuild the client.
		if (!initialized)
			return;
		if (closeableHttpClient != null) {
			Errors.suppress().wrap(closeableHttpClient::close).run();
			closeableHttpClient = null;
		}
		if (connManager != null) {
			Errors.suppress().wrap(connManager::close).run();
			connManager = null;
		}
		initialized = false;
		logger.info("Google OCR Engine shutdown successfully");
	}

	private static HttpPost prepareHttpPost(String host, String key, String endpoint) throws URISyntaxException {
		HttpPost request;
		// Create endpoint for request
		String url = host + endpoint + "?" + apiKeyQueryParamName + "=" + key;

		URIBuilder builder = new URIBuilder(url);
		URI uri = builder.build();
		request = new HttpPost(uri);

		// Set headers for request
		request.setHeader("Content-Type", "application/json; charset=utf-8");

		return request;
	}

	// Utility for throwing exceptions for errors in the response
	private static void checkForErrorAndThrow(GVisionResponse response) throws OcrException {
		// Throw the Google error reported in the first response
		daltetec.google.dto.response.Error error;
		// Only the first response's error is checked; its code and message are carried as the
		// cause inside an HttpResponseException.
		if (response.responses.length > 0 && (error = response.responses[0].error) != null) {
			throw  new OcrException("Google OCR recognition error", new HttpResponseException
					.Builder(error.code, error.message, new HttpHeaders()).setMessage(error.message).build());
		}
	}

}
