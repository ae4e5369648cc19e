// Stand-in for Google's Cloud endpoints (OAuth, Vision, Cloud Storage, Document AI): Document AI v1 and long-running operations over gRPC.
package googlestandin;

import com.google.cloud.documentai.v1.BatchProcessMetadata;
import com.google.cloud.documentai.v1.BatchProcessRequest;
import com.google.cloud.documentai.v1.BatchProcessResponse;
import com.google.cloud.documentai.v1.BoundingPoly;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.GcsDocument;
import com.google.cloud.documentai.v1.NormalizedVertex;
import com.google.cloud.documentai.v1.ProcessRequest;
import com.google.cloud.documentai.v1.ProcessResponse;
import com.google.longrunning.CancelOperationRequest;
import com.google.longrunning.GetOperationRequest;
import com.google.longrunning.Operation;
import com.google.longrunning.OperationsGrpc;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.google.type.Date;
import com.google.type.Money;

import daltetec.extract.GoogleDocumentAIProcessorType;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code google.cloud.documentai.v1.DocumentProcessorService} (ProcessDocument,
 * BatchProcessDocuments) and {@code google.longrunning.Operations} (GetOperation, CancelOperation).
 * Pages are OCRed with tesseract; what the processor type adds (form fields, entities, splits)
 * comes from {@code label: value} lines and page first lines of the real input.
 */
final class DocumentAiService {

    static final String SERVICE = "google.cloud.documentai.v1.DocumentProcessorService";

    static final MethodDescriptor<ProcessRequest, ProcessResponse> PROCESS_DOCUMENT =
            MethodDescriptor.<ProcessRequest, ProcessResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "ProcessDocument"))
                    .setRequestMarshaller(ProtoUtils.marshaller(ProcessRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(ProcessResponse.getDefaultInstance()))
                    .build();

    static final MethodDescriptor<BatchProcessRequest, Operation> BATCH_PROCESS_DOCUMENTS =
            MethodDescriptor.<BatchProcessRequest, Operation>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "BatchProcessDocuments"))
                    .setRequestMarshaller(ProtoUtils.marshaller(BatchProcessRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(Operation.getDefaultInstance()))
                    .build();

    private static final Pattern PROCESSOR_NAME =
            Pattern.compile("projects/([^/]+)/locations/([^/]+)/processors/([^/]+)(/processorVersions/[^/]+)?");
    private static final Pattern GCS_URI = Pattern.compile("gs://([^/]+)/?(.*)");
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final Map<String, GoogleDocumentAIProcessorType> processors;
    private final CloudStorage storage;
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private final ExecutorService batches = Executors.newFixedThreadPool(2,
            GoogleStandIn.daemonThreads("google-standin-batch"));

    DocumentAiService(Map<String, GoogleDocumentAIProcessorType> processors, CloudStorage storage) {
        this.processors = processors;
        this.storage = storage;
    }

    void close() {
        batches.shutdownNow();
    }

    ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(PROCESS_DOCUMENT, ServerCalls.asyncUnaryCall(this::processDocument))
                .addMethod(BATCH_PROCESS_DOCUMENTS, ServerCalls.asyncUnaryCall(this::batchProcessDocuments))
                .build();
    }

    ServerServiceDefinition operations() {
        return new OperationsGrpc.OperationsImplBase() {
            @Override
            public void getOperation(GetOperationRequest request, StreamObserver<Operation> response) {
                Operation op = operations.get(request.getName());
                if (op == null) {
                    response.onError(Status.NOT_FOUND.withDescription("Operation not found: " + request.getName())
                            .asRuntimeException());
                    return;
                }
                response.onNext(op);
                response.onCompleted();
            }

            @Override
            public void cancelOperation(CancelOperationRequest request, StreamObserver<Empty> response) {
                Operation op = operations.get(request.getName());
                if (op == null) {
                    response.onError(Status.NOT_FOUND.withDescription("Operation not found: " + request.getName())
                            .asRuntimeException());
                    return;
                }
                if (!op.getDone()) {
                    cancelled.add(request.getName());
                }
                response.onNext(Empty.getDefaultInstance());
                response.onCompleted();
            }
        }.bindService();
    }

    /** Refuses calls without a known bearer token (or a JWT signed by the service-account key). */
    ServerInterceptor authInterceptor(GoogleStandIn standIn) {
        return new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                if (!standIn.isAuthorized(headers.get(AUTHORIZATION))) {
                    GoogleStandIn.log("gRPC %s -> UNAUTHENTICATED", call.getMethodDescriptor().getFullMethodName());
                    call.close(Status.UNAUTHENTICATED.withDescription("Request had invalid authentication "
                            + "credentials. Expected OAuth 2 access token, login cookie or other valid "
                            + "authentication credential."), new Metadata());
                    return new ServerCall.Listener<>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
    }

    // ---------------------------------------------------------------- ProcessDocument

    private void processDocument(ProcessRequest request, StreamObserver<ProcessResponse> response) {
        try {
            GoogleDocumentAIProcessorType type = processorType(request.getName());
            ByteString content;
            String mimeType;
            if (request.hasInlineDocument()) {
                content = request.getInlineDocument().getContent();
                mimeType = request.getInlineDocument().getMimeType();
            } else if (request.hasRawDocument()) {
                content = request.getRawDocument().getContent();
                mimeType = request.getRawDocument().getMimeType();
            } else if (request.hasGcsDocument()) {
                mimeType = request.getGcsDocument().getMimeType();
                try {
                    content = ByteString.copyFrom(readGcs(request.getGcsDocument().getGcsUri()));
                } catch (IOException e) {
                    throw Status.NOT_FOUND.withDescription(e.getMessage()).asRuntimeException();
                }
            } else {
                throw Status.INVALID_ARGUMENT.withDescription("A document is required (inline, raw or GCS).")
                        .asRuntimeException();
            }
            // Neither a page count nor a size limit is checked before OCR, so every page of a long
            // document is processed. Document AI's online processing instead rejects a request
            // that exceeds its processor's page limit.
            Document document = process(content.toByteArray(), mimeType, type);
            GoogleStandIn.log("gRPC ProcessDocument %s (%s, %d pages) -> OK", request.getName(), mimeType,
                    document.getPagesCount());
            response.onNext(ProcessResponse.newBuilder().setDocument(document).build());
            response.onCompleted();
        } catch (StatusRuntimeException e) {
            GoogleStandIn.log("gRPC ProcessDocument %s -> %s", request.getName(), e.getStatus());
            response.onError(e);
        } catch (RuntimeException e) {
            response.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    /** The processor type of {@code projects/p/locations/l/processors/id}: INVALID_ARGUMENT or NOT_FOUND. */
    private GoogleDocumentAIProcessorType processorType(String name) {
        Matcher m = PROCESSOR_NAME.matcher(name);
        if (!m.matches()) {
            throw Status.INVALID_ARGUMENT.withDescription("Invalid processor name: '" + name
                    + "' (expected projects/{project}/locations/{location}/processors/{processor})").asRuntimeException();
        }
        GoogleDocumentAIProcessorType type = processors.get(m.group(3));
        if (type == null) {
            throw Status.NOT_FOUND.withDescription("Processor not found: " + name).asRuntimeException();
        }
        return type;
    }

    /** OCRs a document into a Document; INVALID_ARGUMENT for empty or unreadable content, INTERNAL if OCR fails. */
    private static Document process(byte[] content, String mimeType, GoogleDocumentAIProcessorType type) {
        if (content.length == 0) {
            throw Status.INVALID_ARGUMENT.withDescription("Document content is empty.").asRuntimeException();
        }
        if (!Tesseract.isSupported(mimeType)) {
            throw Status.INVALID_ARGUMENT.withDescription("Unsupported input file format: '" + mimeType + "'.")
                    .asRuntimeException();
        }
        List<Tesseract.PageImage> images;
        try {
            images = Tesseract.readPages(content, mimeType);
        } catch (IOException | RuntimeException e) {
            throw Status.INVALID_ARGUMENT.withDescription("Unable to read the document as " + mimeType + ": "
                    + e.getMessage()).asRuntimeException();
        }
        List<Tesseract.Page> pages = new ArrayList<>();
        for (Tesseract.PageImage image : images) {
            try {
                pages.add(Tesseract.ocr(image));
            } catch (IOException e) {
                throw Status.INTERNAL.withDescription("OCR failed: " + e.getMessage()).asRuntimeException();
            }
        }
        return new DocumentBuilder(mimeType, type).build(pages);
    }

    private byte[] readGcs(String uri) throws IOException {
        Matcher m = GCS_URI.matcher(uri);
        if (!m.matches() || m.group(2).isEmpty()) {
            throw new IOException("Invalid GCS URI: " + uri);
        }
        try {
            return storage.read(m.group(1), m.group(2));
        } catch (NoSuchFileException e) {
            throw new NoSuchFileException("Failed to read " + uri + ": no such object");
        }
    }

    // ---------------------------------------------------------------- BatchProcessDocuments

    private void batchProcessDocuments(BatchProcessRequest request, StreamObserver<Operation> response) {
        try {
            Matcher m = PROCESSOR_NAME.matcher(request.getName());
            if (!m.matches()) {
                processorType(request.getName()); // throws INVALID_ARGUMENT
            }
            List<GcsDocument> inputs = request.getInputDocuments().getGcsDocuments().getDocumentsList();
            if (inputs.isEmpty()) {
                throw Status.INVALID_ARGUMENT.withDescription("inputDocuments.gcsDocuments lists no document.")
                        .asRuntimeException();
            }
            String output = request.getDocumentOutputConfig().getGcsOutputConfig().getGcsUri();
            Matcher out = GCS_URI.matcher(output);
            if (!out.matches()) {
                throw Status.INVALID_ARGUMENT.withDescription("documentOutputConfig.gcsOutputConfig.gcsUri must be "
                        + "a gs:// URI, got '" + output + "'.").asRuntimeException();
            }
            String id = Long.toUnsignedString(GoogleStandIn.RANDOM.nextLong() >>> 1);
            String name = "projects/" + m.group(1) + "/locations/" + m.group(2) + "/operations/" + id;
            Timestamp now = now();
            BatchProcessMetadata metadata = BatchProcessMetadata.newBuilder()
                    .setState(BatchProcessMetadata.State.RUNNING)
                    .setCreateTime(now).setUpdateTime(now).build();
            Operation op = Operation.newBuilder().setName(name).setDone(false).setMetadata(Any.pack(metadata)).build();
            operations.put(name, op);
            batches.submit(() -> runBatch(name, id, request, metadata));
            GoogleStandIn.log("gRPC BatchProcessDocuments %s (%d documents) -> %s", request.getName(),
                    inputs.size(), name);
            response.onNext(op);
            response.onCompleted();
        } catch (StatusRuntimeException e) {
            GoogleStandIn.log("gRPC BatchProcessDocuments %s -> %s", request.getName(), e.getStatus());
            response.onError(e);
        }
    }

    /**
     * Processes each input and writes its Document as JSON to
     * {@code <output uri>/<operation id>/<n>/<input name's last segment>-0.json}, then marks the
     * operation done: SUCCEEDED, or FAILED with the messages when any input failed.
     */
    private void runBatch(String name, String id, BatchProcessRequest request, BatchProcessMetadata started) {
        BatchProcessMetadata.Builder metadata = started.toBuilder();
        List<GcsDocument> inputs = request.getInputDocuments().getGcsDocuments().getDocumentsList();
        Matcher out = GCS_URI.matcher(request.getDocumentOutputConfig().getGcsOutputConfig().getGcsUri());
        out.matches();
        String outBucket = out.group(1);
        String outPrefix = out.group(2).replaceAll("/+$", "");
        com.google.rpc.Status firstError = null;
        int failures = 0;
        boolean wasCancelled = false;
        for (int i = 0; i < inputs.size(); i++) {
            GcsDocument input = inputs.get(i);
            String folder = (outPrefix.isEmpty() ? "" : outPrefix + "/") + id + "/" + i;
            BatchProcessMetadata.IndividualProcessStatus.Builder status =
                    BatchProcessMetadata.IndividualProcessStatus.newBuilder().setInputGcsSource(input.getGcsUri());
            if (cancelled.contains(name)) {
                wasCancelled = true;
                status.setStatus(rpcStatus(Status.Code.CANCELLED, "The operation was cancelled."));
            } else {
                try {
                    GoogleDocumentAIProcessorType type = processorType(request.getName());
                    Document document = process(readGcs(input.getGcsUri()), input.getMimeType(), type);
                    String inputName = input.getGcsUri().substring(input.getGcsUri().lastIndexOf('/') + 1);
                    storage.write(outBucket, folder + "/" + inputName + "-0.json",
                            JsonFormat.printer().print(document).getBytes(StandardCharsets.UTF_8));
                    status.setOutputGcsDestination("gs://" + outBucket + "/" + folder);
                    status.setStatus(com.google.rpc.Status.newBuilder().setCode(Status.Code.OK.value()));
                } catch (StatusRuntimeException e) {
                    status.setStatus(rpcStatus(e.getStatus().getCode(),
                            input.getGcsUri() + ": " + e.getStatus().getDescription()));
                } catch (NoSuchFileException e) {
                    status.setStatus(rpcStatus(Status.Code.NOT_FOUND, e.getMessage()));
                } catch (IOException | RuntimeException e) {
                    status.setStatus(rpcStatus(Status.Code.INTERNAL, input.getGcsUri() + ": " + e));
                }
            }
            if (status.getStatus().getCode() != 0) {
                failures++;
                if (firstError == null) {
                    firstError = status.getStatus();
                }
            }
            metadata.addIndividualProcessStatuses(status);
        }
        Operation.Builder op = Operation.newBuilder().setName(name).setDone(true);
        metadata.setUpdateTime(now());
        if (wasCancelled) {
            metadata.setState(BatchProcessMetadata.State.CANCELLED).setStateMessage("Processing was cancelled.");
            op.setError(rpcStatus(Status.Code.CANCELLED, "Processing was cancelled."));
        } else if (failures > 0) {
            String message = failures + " of " + inputs.size() + " documents failed to process.";
            metadata.setState(BatchProcessMetadata.State.FAILED).setStateMessage(message);
            op.setError(firstError.toBuilder().setMessage(message + " " + firstError.getMessage()));
        } else {
            metadata.setState(BatchProcessMetadata.State.SUCCEEDED).setStateMessage("Processed by the stand-in.");
            op.setResponse(Any.pack(BatchProcessResponse.getDefaultInstance()));
        }
        op.setMetadata(Any.pack(metadata.build()));
        operations.put(name, op.build());
        cancelled.remove(name);
        GoogleStandIn.log("operation %s done: %s", name, metadata.getState());
    }

    private static com.google.rpc.Status rpcStatus(Status.Code code, String message) {
        return com.google.rpc.Status.newBuilder().setCode(code.value()).setMessage(message).build();
    }

    private static Timestamp now() {
        Instant t = Instant.now();
        return Timestamp.newBuilder().setSeconds(t.getEpochSecond()).setNanos(t.getNano()).build();
    }

    // ---------------------------------------------------------------- the Document

    /** Builds a Document from OCRed pages: text, page layout, and what the processor type adds. */
    static final class DocumentBuilder {

        private static final Pattern MONEY = Pattern.compile(
                "(-)?(?:([$€£¥])\\s*|([A-Z]{3})\\s+)?(-)?(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?(?:\\s*([$€£¥])|\\s+([A-Z]{3}))?");
        private static final Pattern NUMERIC_DATE = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})");
        private static final List<DateTimeFormatter> DATES = Arrays.stream(new String[]{
                "uuuu-M-d", "uuuu/M/d", "MMMM d, uuuu", "MMM d, uuuu", "MMMM d uuuu", "MMM d uuuu",
                "d MMMM uuuu", "d MMM uuuu", "d MMMM, uuuu", "MMM. d, uuuu"})
                .map(p -> new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p)
                        .toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT))
                .toList();

        /** A word placed in the Document text. */
        private record WordRef(String text, int start, int end, Rectangle box, float confidence) {
        }

        /** A line of words on a page (its text is the words joined by single spaces from {@code start}). */
        private record LineRef(int page, int start, List<WordRef> words) {
            String text() {
                return String.join(" ", words.stream().map(WordRef::text).toList());
            }
        }

        private final String mimeType;
        private final GoogleDocumentAIProcessorType type;
        private final StringBuilder text = new StringBuilder();
        private final List<List<LineRef>> pageLines = new ArrayList<>();
        private final List<int[]> pageSizes = new ArrayList<>();

        DocumentBuilder(String mimeType, GoogleDocumentAIProcessorType type) {
            this.mimeType = mimeType;
            this.type = type;
        }

        Document build(List<Tesseract.Page> pages) {
            Document.Builder doc = Document.newBuilder().setMimeType(mimeType);
            for (int i = 0; i < pages.size(); i++) {
                doc.addPages(page(i, pages.get(i)));
            }
            doc.setText(text.toString());
            // FORM_PARSER output gets only form fields, one per single-line label and value. The
            // tables that Google's Form Parser also returns are never built.
            if (type == GoogleDocumentAIProcessorType.FORM_PARSER) {
                for (int i = 0; i < pages.size(); i++) {
                    for (LineRef line : pageLines.get(i)) {
                        addFormField(doc.getPagesBuilder(i), line);
                    }
                }
            } else if (Arrays.asList(GoogleDocumentAIProcessorType.valuesForDocumentSplit()).contains(type)) {
                addSplitEntities(doc);
            } else if (type != GoogleDocumentAIProcessorType.OCR) {
                for (List<LineRef> lines : pageLines) {
                    for (LineRef line : lines) {
                        addEntity(doc, line);
                    }
                }
            }
            return doc.build();
        }

        private Document.Page.Builder page(int index, Tesseract.Page page) {
            int w = Math.max(1, page.width());
            int h = Math.max(1, page.height());
            pageSizes.add(new int[]{w, h});
            List<LineRef> lines = new ArrayList<>();
            pageLines.add(lines);
            Document.Page.Builder p = Document.Page.newBuilder()
                    .setPageNumber(index + 1)
                    .setDimension(Document.Page.Dimension.newBuilder().setWidth(w).setHeight(h).setUnit("pixels"))
                    .addDetectedLanguages(language(page.confidence()));
            int pageStart = text.length();
            for (Tesseract.Block block : page.blocks()) {
                int blockStart = text.length();
                for (Tesseract.Paragraph paragraph : block.paragraphs()) {
                    int paragraphStart = text.length();
                    for (Tesseract.Line line : paragraph.lines()) {
                        int lineStart = text.length();
                        List<WordRef> words = new ArrayList<>();
                        for (int i = 0; i < line.words().size(); i++) {
                            Tesseract.Word word = line.words().get(i);
                            int start = text.length();
                            text.append(word.text());
                            WordRef ref = new WordRef(word.text(), start, text.length(), word.box(), word.confidence());
                            words.add(ref);
                            boolean last = i == line.words().size() - 1;
                            Document.Page.Token.Builder token = Document.Page.Token.newBuilder()
                                    .setLayout(layout(start, text.length(), word.box(), w, h, word.confidence()));
                            if (!last) {
                                token.setDetectedBreak(Document.Page.Token.DetectedBreak.newBuilder()
                                        .setType(Document.Page.Token.DetectedBreak.Type.SPACE));
                            } else if (word.text().length() > 1 && word.text().endsWith("-")) {
                                token.setDetectedBreak(Document.Page.Token.DetectedBreak.newBuilder()
                                        .setType(Document.Page.Token.DetectedBreak.Type.HYPHEN));
                            }
                            p.addTokens(token);
                            text.append(last ? "\n" : " ");
                        }
                        lines.add(new LineRef(index, lineStart, words));
                        p.addLines(Document.Page.Line.newBuilder()
                                .setLayout(layout(lineStart, text.length(), line.box(), w, h, line.confidence())));
                    }
                    p.addParagraphs(Document.Page.Paragraph.newBuilder()
                            .setLayout(layout(paragraphStart, text.length(), paragraph.box(), w, h, paragraph.confidence())));
                }
                p.addBlocks(Document.Page.Block.newBuilder()
                        .setLayout(layout(blockStart, text.length(), block.box(), w, h, block.confidence())));
            }
            p.setLayout(layout(pageStart, text.length(), new Rectangle(0, 0, w, h), w, h, page.confidence()));
            return p;
        }

        /** FORM_PARSER: a {@code label: value} line becomes a form field. */
        private void addFormField(Document.Page.Builder page, LineRef line) {
            Span[] lv = labelAndValue(line);
            if (lv == null) {
                return;
            }
            int[] size = pageSizes.get(line.page());
            page.addFormFields(Document.Page.FormField.newBuilder()
                    .setFieldName(layout(lv[0].start, lv[0].end, lv[0].box, size[0], size[1], lv[0].confidence))
                    .setFieldValue(layout(lv[1].start, lv[1].end, lv[1].box, size[0], size[1], lv[1].confidence))
                    .addNameDetectedLanguages(language(lv[0].confidence))
                    .addValueDetectedLanguages(language(lv[1].confidence)));
        }

        /** Extraction processors: a {@code label: value} line becomes an entity with a normalized value. */
        private void addEntity(Document.Builder doc, LineRef line) {
            Span[] lv = labelAndValue(line);
            if (lv == null) {
                return;
            }
            int[] size = pageSizes.get(line.page());
            String value = text.substring(lv[1].start, lv[1].end);
            // The entity type is whatever label text the line carries, lowercased with whitespace
            // runs as underscores, so "Invoice Number: 42" gives type invoice_number. Google's
            // extraction processors instead return only the entity types of their own fixed
            // schema.
            Document.Entity.Builder entity = Document.Entity.newBuilder()
                    .setId(Integer.toString(doc.getEntitiesCount()))
                    .setType(text.substring(lv[0].start, lv[0].end).toLowerCase(Locale.ROOT).replaceAll("\\s+", "_"))
                    .setMentionText(value)
                    .setConfidence(lv[1].confidence)
                    .setTextAnchor(anchor(lv[1].start, lv[1].end).toBuilder().setContent(value))
                    .setPageAnchor(Document.PageAnchor.newBuilder().addPageRefs(Document.PageAnchor.PageRef.newBuilder()
                            .setPage(line.page())
                            .setBoundingPoly(poly(lv[1].box, size[0], size[1]))
                            .setConfidence(lv[1].confidence)))
                    .setNormalizedValue(normalizedValue(value));
            doc.addEntities(entity);
        }

        /**
         * LENDING / PROCUREMENT: consecutive pages that share their first line form one document, one
         * entity each, typed by that line (lowercased, spaces as underscores; "other" when blank).
         */
        private void addSplitEntities(Document.Builder doc) {
            int i = 0;
            while (i < pageLines.size()) {
                String key = firstLineType(i);
                int j = i + 1;
                while (j < pageLines.size() && firstLineType(j).equals(key)) {
                    j++;
                }
                Document.PageAnchor.Builder anchor = Document.PageAnchor.newBuilder();
                double confidence = 0;
                for (int p = i; p < j; p++) {
                    anchor.addPageRefs(Document.PageAnchor.PageRef.newBuilder().setPage(p));
                }
                List<LineRef> lines = pageLines.get(i);
                if (!lines.isEmpty()) {
                    confidence = lines.get(0).words().stream().mapToDouble(WordRef::confidence).average().orElse(0);
                }
                int start = (int) doc.getPages(i).getLayout().getTextAnchor().getTextSegments(0).getStartIndex();
                int end = (int) doc.getPages(j - 1).getLayout().getTextAnchor().getTextSegments(0).getEndIndex();
                // Google's splitters classify each document into their own fixed set of document
                // classes. Here any first-line text becomes a type, so pages from unrelated
                // documents that happen to share a first line are merged into one entity.
                doc.addEntities(Document.Entity.newBuilder()
                        .setId(Integer.toString(doc.getEntitiesCount()))
                        .setType(key)
                        .setConfidence((float) confidence)
                        .setTextAnchor(anchor(start, end))
                        .setPageAnchor(anchor));
                i = j;
            }
        }

        private String firstLineType(int page) {
            List<LineRef> lines = pageLines.get(page);
            String first = lines.isEmpty() ? "" : lines.get(0).text();
            String type = first.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", "_");
            return type.isEmpty() ? "other" : type;
        }

        /** A run of text in the Document with its pixel box and confidence. */
        private record Span(int start, int end, Rectangle box, float confidence) {
        }

        /**
         * Splits {@code label: value} at the line's first colon: both sides non-empty, the label
         * starting with a letter. Returns {label, value} (trimmed, colon excluded) or null.
         */
        private Span[] labelAndValue(LineRef line) {
            String t = line.text();
            int colon = t.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            int ls = 0;
            int le = colon;
            while (le > ls && Character.isWhitespace(t.charAt(le - 1))) {
                le--;
            }
            int vs = colon + 1;
            int ve = t.length();
            while (vs < ve && Character.isWhitespace(t.charAt(vs))) {
                vs++;
            }
            if (le == ls || vs >= ve || !Character.isLetter(t.charAt(0))) {
                return null;
            }
            return new Span[]{span(line, ls, le), span(line, vs, ve)};
        }

        /** The span of line characters [from, to): the words' boxes cut in proportion to the characters covered. */
        private static Span span(LineRef line, int from, int to) {
            Rectangle box = null;
            double confidence = 1;
            for (WordRef w : line.words()) {
                int ws = w.start() - line.start();
                int we = w.end() - line.start();
                int s = Math.max(from, ws);
                int e = Math.min(to, we);
                if (s >= e) {
                    continue;
                }
                int n = we - ws;
                Rectangle b = w.box();
                int x0 = b.x + b.width * (s - ws) / n;
                int x1 = b.x + b.width * (e - ws) / n;
                Rectangle part = new Rectangle(x0, b.y, Math.max(1, x1 - x0), b.height);
                box = box == null ? part : box.union(part);
                confidence = Math.min(confidence, w.confidence());
            }
            return new Span(line.start() + from, line.start() + to, box == null ? new Rectangle() : box,
                    (float) confidence);
        }

        /** moneyValue for an amount (with a currency sign or code, a fraction or thousands separators), dateValue for a date, else text. */
        static Document.Entity.NormalizedValue normalizedValue(String value) {
            Document.Entity.NormalizedValue.Builder nv = Document.Entity.NormalizedValue.newBuilder();
            String v = value.trim();
            Matcher m = MONEY.matcher(v);
            if (m.matches() && !(m.group(1) != null && m.group(4) != null)) {
                String symbol = m.group(2) != null ? m.group(2) : m.group(7);
                String code = m.group(3) != null ? m.group(3) : m.group(8);
                String currency = symbol != null ? switch (symbol) {
                    case "$" -> "USD";
                    case "€" -> "EUR";
                    case "£" -> "GBP";
                    default -> "JPY";
                } : code;
                if (code != null) {
                    try {
                        Currency.getInstance(code);
                    } catch (IllegalArgumentException e) {
                        currency = null;
                        symbol = null;
                        code = null;
                    }
                }
                boolean amount = symbol != null || code != null || m.group(6) != null || m.group(5).contains(",");
                if (amount) {
                    BigDecimal number = new BigDecimal(m.group(5).replace(",", "") + (m.group(6) == null ? "" : m.group(6)));
                    if (m.group(1) != null || m.group(4) != null) {
                        number = number.negate();
                    }
                    long units = number.longValue();
                    int nanos = number.subtract(BigDecimal.valueOf(units)).movePointRight(9)
                            .setScale(0, RoundingMode.DOWN).intValue();
                    Money.Builder money = Money.newBuilder().setUnits(units).setNanos(nanos);
                    if (currency != null) {
                        money.setCurrencyCode(currency);
                    }
                    return nv.setMoneyValue(money)
                            .setText(number.toPlainString() + (currency == null ? "" : " " + currency)).build();
                }
            }
            LocalDate date = parseDate(v);
            if (date != null) {
                return nv.setDateValue(Date.newBuilder().setYear(date.getYear()).setMonth(date.getMonthValue())
                        .setDay(date.getDayOfMonth())).setText(date.toString()).build();
            }
            return nv.setText(v).build();
        }

        /** 2024-03-15, 15/03/2024 (03/15/2024 when the day comes second), 15.03.2024, March 15, 2024, 15 Mar 2024... */
        static LocalDate parseDate(String v) {
            Matcher m = NUMERIC_DATE.matcher(v);
            if (m.matches()) {
                int a = Integer.parseInt(m.group(1));
                int b = Integer.parseInt(m.group(2));
                int year = Integer.parseInt(m.group(3));
                try {
                    return a <= 12 && b > 12 ? LocalDate.of(year, a, b) : LocalDate.of(year, b, a);
                } catch (DateTimeException e) {
                    return null;
                }
            }
            for (DateTimeFormatter f : DATES) {
                try {
                    return LocalDate.parse(v, f);
                } catch (DateTimeParseException e) {
                    // next format
                }
            }
            return null;
        }

        private static Document.Page.DetectedLanguage language(float confidence) {
            return Document.Page.DetectedLanguage.newBuilder().setLanguageCode(Tesseract.LANGUAGE_CODE)
                    .setConfidence(confidence).build();
        }

        private static Document.Page.Layout layout(int start, int end, Rectangle box, int w, int h, float confidence) {
            return Document.Page.Layout.newBuilder()
                    .setTextAnchor(anchor(start, end))
                    .setConfidence(confidence)
                    .setBoundingPoly(poly(box, w, h))
                    .setOrientation(Document.Page.Layout.Orientation.PAGE_UP)
                    .build();
        }

        private static Document.TextAnchor anchor(int start, int end) {
            return Document.TextAnchor.newBuilder().addTextSegments(
                    Document.TextAnchor.TextSegment.newBuilder().setStartIndex(start).setEndIndex(end)).build();
        }

        /** Four normalized vertices (0..1), clockwise from the top left. */
        private static BoundingPoly poly(Rectangle r, int w, int h) {
            float x0 = clamp((float) r.x / w);
            float y0 = clamp((float) r.y / h);
            float x1 = clamp((float) (r.x + r.width) / w);
            float y1 = clamp((float) (r.y + r.height) / h);
            return BoundingPoly.newBuilder()
                    .addNormalizedVertices(NormalizedVertex.newBuilder().setX(x0).setY(y0))
                    .addNormalizedVertices(NormalizedVertex.newBuilder().setX(x1).setY(y0))
                    .addNormalizedVertices(NormalizedVertex.newBuilder().setX(x1).setY(y1))
                    .addNormalizedVertices(NormalizedVertex.newBuilder().setX(x0).setY(y1))
                    .build();
        }

        private static float clamp(float f) {
            return Math.max(0f, Math.min(1f, f));
        }
    }
}
