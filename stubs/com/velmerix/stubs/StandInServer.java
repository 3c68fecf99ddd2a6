// Stand-in for the product's server (the VelmeRix server behind VelmeRixApiClient and the portal's message API).
// It serves only the calls the program makes, does the work on its own data (shop.json) in memory, and refuses
// every licence request. Start it beside the program with main(), or in-process with start().
package com.velmerix.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vdurmont.semver4j.Semver;
import com.velmerix.api.PropertyLoader;
import com.velmerix.client.ClientConfig;
import com.velmerix.client.ClientEmsFolderDto;
import com.velmerix.client.ClientV3;
import com.velmerix.client.MessageSettings;
import com.velmerix.client.Tax;
import com.velmerix.common.Constants;
import com.velmerix.common.PartsUtils;
import com.velmerix.common.WorkstationVersionStatus;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.EmsPartsMatchDto.MatchingPartsInfo;
import com.velmerix.parts.EmsPartsMatchDto.PartsMatchClientInfo;
import com.velmerix.parts.EmsPartsMatchDto.PartsMatchPartsInfo;
import com.velmerix.parts.EmsPartsMatchDto.PartsMatchVendorInfo;
import com.velmerix.parts.EmsPartsMatchDto.VendorPartsInfo;
import com.velmerix.parts.EmsPdfData;
import com.velmerix.parts.InventorySource;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceHistoryRequest;
import com.velmerix.parts.InvoicePreference;
import com.velmerix.parts.InvoicePreferenceClient;
import com.velmerix.parts.InvoicePreferenceSupplier;
import com.velmerix.parts.InvoicePreferenceV2;
import com.velmerix.parts.InvoiceSearchRequest;
import com.velmerix.parts.InvoiceVoidRequest;
import com.velmerix.parts.IssueInvoiceRequest;
import com.velmerix.parts.IssueInvoiceResponse;
import com.velmerix.parts.LineItemReportRequest;
import com.velmerix.parts.NewInvoiceResponse;
import com.velmerix.parts.PartsConfig;
import com.velmerix.parts.PartsItemDto;
import com.velmerix.parts.PartsParameters;
import com.velmerix.parts.PartsType;
import com.velmerix.ui.EmsVehicleDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {

    private static final Logger log = LoggerFactory.getLogger(StandInServer.class);

    private static final String LICENCE_REFUSED = "No licence for this workstation (stand-in server)";

    /** A line of an uploaded estimate PDF: [supplement] line-number part-number description, e.g. "S01 12 52119-02B90 FRONT BUMPER COVER". */
    private static final Pattern PDF_LINE = Pattern.compile("(?:([ES]\\d+)\\s+)?(\\d+)\\s+(\\S*\\d\\S*)\\s+(.+)");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static final Pattern INVENTORY_ID = Pattern.compile("(?:^|&)inventoryId=(\\d+)");

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, List<JsonNode>> recorded = new HashMap<>();

    private final List<Invoice> invoices = new ArrayList<>();

    private final Map<String, Integer> workstationIds = new HashMap<>();

    private final String portalPath;

    private final String photoPath;

    private HttpServer server;

    private ClientConfig systemConfig;
    private ClientV3 clientInfo;
    private Map<String, PartsMatchClientInfo> clients;
    private Map<Integer, PartsMatchVendorInfo> vendors;
    private List<Stock> inventory;
    private PartsConfig partsConfig;
    private PartsParameters collectParameters;
    private ClientEmsFolderDto emsFolders;
    private Map<String, Object> globalConfig;
    private WorkstationVersionStatus versions;
    private InvoicePreferenceV2 invoicePreference;
    private long nextInvoiceNumber;
    private List<Tax> taxes;

    /** One inventory row of the data file: a part in stock at a client (clientId) or at a vendor (vendorId). */
    static class Stock {
        public Long inventoryId;
        public Long pnId;
        public String clientId;
        public Integer vendorId;
        public Set<String> partsNames;
        public String partsNumber;
        public Set<String> altNumbers = Set.of();
        public Integer qty;
        public Double listPrice;
        public Double cost;
        public String type;
        public String location;
        public boolean picture;

        Set<String> numbers() {
            return Stream.concat(Stream.of(partsNumber), altNumbers.stream()).map(PartsUtils::normalizePartNumber).collect(Collectors.toSet());
        }
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private StandInServer(String baseUrl, String portalPath, String photoPath) throws IOException {
        this.portalPath = portalPath;
        this.photoPath = photoPath;
        JsonNode data = mapper.readTree(StandInServer.class.getResource("shop.json"));
        systemConfig = mapper.treeToValue(data.get("systemConfig"), ClientConfig.class);
        clientInfo = mapper.treeToValue(data.get("clientInfo"), ClientV3.class);
        clients = Arrays.stream(mapper.treeToValue(data.get("clients"), PartsMatchClientInfo[].class))
                .collect(Collectors.toMap(PartsMatchClientInfo::getClientId, c -> c));
        vendors = Arrays.stream(mapper.treeToValue(data.get("vendors"), PartsMatchVendorInfo[].class))
                .collect(Collectors.toMap(PartsMatchVendorInfo::getVendorId, v -> v));
        inventory = mapper.convertValue(data.get("inventory"), new TypeReference<List<Stock>>() { });
        partsConfig = mapper.treeToValue(data.get("partsConfig"), PartsConfig.class);
        collectParameters = mapper.treeToValue(data.get("collectParameters"), PartsParameters.class);
        emsFolders = mapper.treeToValue(data.get("emsFolders"), ClientEmsFolderDto.class);
        globalConfig = mapper.convertValue(data.get("globalConfig"), new TypeReference<Map<String, Object>>() { });
        versions = mapper.treeToValue(data.get("versions"), WorkstationVersionStatus.class);
        invoicePreference = mapper.treeToValue(data.get("invoicePreference"), InvoicePreferenceV2.class);
        nextInvoiceNumber = data.get("nextInvoiceNumber").asLong();
        taxes = mapper.convertValue(data.get("taxes"), new TypeReference<List<Tax>>() { });
        // the message page is served here, so the data file names it by its path
        MessageSettings message = systemConfig.getMessageSettings();
        if (message != null && message.getSourceUrl().startsWith("/")) {
            message.setSourceUrl(baseUrl + message.getSourceUrl());
        }
        // the server's part-number ids: one per normalized part number
        Map<String, Long> pnIds = new HashMap<>();
        inventory.forEach(s -> s.pnId = pnIds.computeIfAbsent(PartsUtils.normalizePartNumber(s.partsNumber), pn -> pnIds.size() + 1L));
    }

    /** Starts the stand-in on localhost at the port of pa.server.url (pa.properties, or the environment as the client reads it). */
    public static StandInServer start() {
        try {
            Properties properties = new PropertyLoader().getProperties();
            URI base = URI.create(properties.getProperty("pa.server.url"));
            StandInServer stub = new StandInServer(base.toString(), URI.create(properties.getProperty("portal.api.url")).getPath(),
                    URI.create(properties.getProperty("portal.url")).getPath() + "/parts-photo");
            stub.server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            log.info("stand-in server listening at {}", base);
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        start();
    }

    /** The bodies posted to a recording endpoint (e.g. "/v2/audit"), each as {clientId, workstation, address, body}. */
    public synchronized List<JsonNode> recorded(String path) {
        return List.copyOf(recorded.getOrDefault(path, List.of()));
    }

    /** The invoices issued so far, voided ones included. */
    public synchronized List<Invoice> invoices() {
        return List.copyOf(invoices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
            }
        } catch (Exception e) {
            log.error("stand-in server failed on {}", exchange.getRequestURI(), e);
            reply = text(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply route(String method, String path, HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/v4/register-with-key") || path.equals("/v2/validate")) {
            return text(401, LICENCE_REFUSED);
        }
        if (method.equals("GET") && path.equals("/message.html")) {
            return messagePage(exchange);
        }
        if (method.equals("GET") && path.equals(photoPath)) {
            return photoPage(exchange.getRequestURI().getQuery());
        }
        String client = exchange.getRequestHeaders().getFirst(Constants.clientHeader);
        if (!clientInfo.getClientId().equalsIgnoreCase(client)) {
            return text(404, "Unknown client " + client);
        }
        String workstation = exchange.getRequestHeaders().getFirst(Constants.wsHeader);
        if (path.startsWith("/v3/version-status/")) {
            return versionStatus(path.substring("/v3/version-status/".length()));
        }
        if (method.equals("GET") && path.matches("/v4/invoice/\\d+/pdf")) {
            long id = Long.parseLong(path.split("/")[3]);
            return invoices.stream().filter(i -> i.getId() == id).findFirst()
                    .map(i -> pdf(invoiceLines(i, "INVOICE"))).orElse(text(404, "No invoice with id " + id));
        }
        if (method.equals("DELETE") && path.startsWith("/v5/invoice-preference-supplier/")) {
            long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
            return invoicePreference.getSuppliers().removeIf(s -> s.getId() == id) ? text(200, "deleted") : text(404, "No supplier " + id);
        }
        return switch (method + " " + path) {
            case "GET /v5/system-config" -> json(systemConfig.setWsId(workstationIds.computeIfAbsent(workstation, w -> workstationIds.size() + 1)));
            case "GET /v3/client-info" -> json(clientInfo);
            case "GET /v5/parts-configs" -> json(partsConfig);
            case "GET /v5/ems-folder" -> json(emsFolders);
            case "GET /v2/globalConfig" -> json(globalConfig);
            case "GET /v3/cp-parameters" -> json(collectParameters);
            case "GET /v4/tax-rate" -> json(taxes);
            case "GET /v5/invoice-preference-v2" -> json(invoicePreference);
            case "POST /v5/ems-folder" -> {
                emsFolders = mapper.readValue(body, ClientEmsFolderDto.class);
                yield text(200, "saved");
            }
            case "POST /v5/invoice-preference-client" -> saveBillingClient(mapper.readValue(body, InvoicePreferenceClient.class));
            case "POST /v5/invoice-preference-supplier" -> saveSupplier(mapper.readValue(body, InvoicePreferenceSupplier.class));
            case "POST /v3/parts-pref-keep-type" -> {
                List<Integer> keepTypeIds = mapper.readValue(body, new TypeReference<List<Integer>>() { });
                partsConfig.getPartsTypes().stream().filter(t -> t.isAllowKeepType() && !t.isEnforce())
                        .forEach(t -> t.setKeepType(keepTypeIds.contains(t.getId())));
                yield text(200, "saved");
            }
            case "POST /v5/price-threshold" -> {
                int threshold = Integer.parseInt(new String(body, StandardCharsets.UTF_8).trim());
                systemConfig.setPriceThreshold(threshold);
                clientInfo.setPriceThreshold(threshold);
                yield text(200, "saved");
            }
            case "POST /v5/collect-parts" -> json(collectParts(mapper.readValue(body, EmsVehicleDto.class)));
            case "POST /v4/issue-invoice" -> issueInvoice(mapper.readValue(body, IssueInvoiceRequest.class));
            case "POST /v4/invoice-history" -> invoiceHistory(mapper.readValue(body, InvoiceHistoryRequest.class));
            case "POST /v4/invoice-search" -> searchInvoices(mapper.readValue(body, InvoiceSearchRequest.class));
            case "POST /v4/invoice-void" -> voidInvoice(mapper.readValue(body, InvoiceVoidRequest.class));
            case "POST /v4/preview-invoice" -> pdf(invoiceLines(mapper.readValue(body, Invoice.class), "INVOICE PREVIEW"));
            case "POST /v4/report/line-item/pdf" -> pdf(reportLines(mapper.readValue(body, LineItemReportRequest.class)));
            case "POST /v5/upload-ems" -> readEstimatePdf(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "POST /v2/audit", "POST /v3/system-debug", "POST /v5/ad2-audit", "POST /v5/full-upload", "POST /v3/cp-error",
                 "POST /v3/update-network" -> record(path, client, workstation, exchange, body);
            default -> method.equals("POST") && path.startsWith(portalPath + "/api/client/message/")
                    ? record(path, client, workstation, exchange, body)
                    : text(404, "No such endpoint: " + method + " " + path);
        };
    }

    private Reply record(String path, String client, String workstation, HttpExchange exchange, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        JsonNode posted;
        try {
            posted = text.isBlank() ? null : mapper.readTree(text);
        } catch (IOException e) {
            posted = TextNode.valueOf(text);
        }
        recorded.computeIfAbsent(path, p -> new ArrayList<>()).add(mapper.createObjectNode().put("clientId", client)
                .put("workstation", workstation).put("address", exchange.getRemoteAddress().getAddress().getHostAddress()).set("body", posted));
        return text(200, "recorded");
    }

    private Reply messagePage(HttpExchange exchange) throws IOException {
        byte[] page = StandInServer.class.getResourceAsStream("message.html").readAllBytes();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(StringUtils.defaultString(range));
        if (!m.matches()) {
            return new Reply(200, "text/html; charset=utf-8", page);
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? page.length - 1 : Math.min(Integer.parseInt(m.group(2)), page.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + page.length);
        return new Reply(206, "text/html; charset=utf-8", Arrays.copyOfRange(page, from, to + 1));
    }

    /** The portal's page of a part's photo: the part of that inventory row, with a placeholder for its picture. */
    private Reply photoPage(String query) {
        Matcher m = INVENTORY_ID.matcher(StringUtils.defaultString(query));
        Stock stock = m.find() ? stock(Long.parseLong(m.group(1))) : null;
        if (stock == null) {
            return text(404, "No inventory item " + StringUtils.defaultString(query));
        }
        String page = "<html><head><title>" + stock.partsNumber + "</title></head><body><h2>" + stock.partsNumber + "</h2><p>"
                + String.join(", ", stock.partsNames) + "</p><div style=\"width:320px;height:240px;background:#ddd\">Photo (placeholder)</div></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Reply versionStatus(String version) {
        Semver current = new Semver(version, Semver.SemverType.LOOSE);
        boolean update = current.isLowerThan(versions.getLatestVersion());
        return json(new WorkstationVersionStatus().setCurrentVersion(version)
                .setMinimumVersion(versions.getMinimumVersion()).setLatestVersion(versions.getLatestVersion())
                .setUpdateRequired(update).setHardUpdateRequired(current.isLowerThan(versions.getMinimumVersion()))
                .setPolicyHardUpdateRequired(false).setSkipHardUpgrade(false).setCutOff(update ? versions.getCutOff() : null).setDownloadUrl(versions.getDownloadUrl())
                .setMessage(update ? "Version " + versions.getLatestVersion() + " is available" : "Up to date"));
    }

    private Reply saveBillingClient(InvoicePreferenceClient billingClient) {
        Long id = invoicePreference.getClient().getId();
        invoicePreference.setClient(billingClient.setId(id == null ? 1L : id));
        return text(200, String.valueOf(billingClient.getId()));
    }

    private Reply saveSupplier(InvoicePreferenceSupplier supplier) {
        List<InvoicePreferenceSupplier> suppliers = invoicePreference.getSuppliers();
        if (supplier.getId() == null) {
            supplier.setId(suppliers.stream().mapToLong(InvoicePreferenceSupplier::getId).max().orElse(0) + 1);
            suppliers.add(supplier);
        } else {
            int index = suppliers.stream().map(InvoicePreferenceSupplier::getId).toList().indexOf(supplier.getId());
            if (index < 0) {
                return text(404, "No supplier " + supplier.getId());
            }
            suppliers.set(index, supplier);
        }
        if (Boolean.TRUE.equals(supplier.getIsDefault())) {
            suppliers.stream().filter(s -> s != supplier).forEach(s -> s.setIsDefault(false));
        }
        return text(200, String.valueOf(supplier.getId()));
    }

    /** Matches the vehicle's parts lines of the upload types against the inventory by normalized part number. */
    private EmsPartsMatchDto collectParts(EmsVehicleDto vehicle) {
        EmsPartsMatchDto result = new EmsPartsMatchDto();
        if (!Boolean.TRUE.equals(vehicle.getDoSearch()) || vehicle.getPartsItemList() == null) {
            return result;
        }
        for (PartsItemDto line : vehicle.getPartsItemList()) {
            Set<String> wanted = numbersOf(line);
            if (wanted.isEmpty() || line.getType() == null || !partsConfig.getUploadTypes().contains(line.getType().toUpperCase())) {
                continue;
            }
            PartsMatchPartsInfo found = new PartsMatchPartsInfo().setLineNumber(line.getLineNumber());
            for (Stock stock : inventory) {
                if (stock.qty <= 0 || !stock.numbers().stream().anyMatch(wanted::contains)) {
                    continue;
                }
                if (stock.vendorId != null) {
                    if (clientInfo.isSearchPartsVendor()) {
                        found.getVendorParts().add(mapper.convertValue(stock, VendorPartsInfo.class).setCleanPn(PartsUtils.normalizePartNumber(stock.partsNumber)));
                        result.getVendors().put(stock.vendorId, vendors.get(stock.vendorId));
                    }
                    continue;
                }
                InventorySource source = sourceOf(stock.clientId);
                if (clientInfo.getInventorySources() != null && !clientInfo.getInventorySources().contains(source)) {
                    continue;
                }
                found.getMatchResult().add(mapper.convertValue(stock, MatchingPartsInfo.class)
                        .setCleanPn(PartsUtils.normalizePartNumber(stock.partsNumber)).setInventorySource(source));
                result.getClients().put(stock.clientId, clients.get(stock.clientId));
                if (stock.picture) {
                    result.getInventoryWithPicture().computeIfAbsent(line.getLineNumber(), l -> new ArrayList<>()).add(stock.inventoryId);
                }
            }
            result.getParts().put(line.getLineNumber(), found);
        }
        invoices.stream().filter(i -> !i.isVoided() && StringUtils.equalsIgnoreCase(i.getVin(), vehicle.getVin())
                        && StringUtils.equalsIgnoreCase(i.getEmsFileName(), vehicle.getFileName()))
                .forEach(i -> result.getOrderedInvoices().add(new EmsPartsMatchDto.OrderedInvoice().setPn(linePartsNumber(vehicle, i))
                        .setPartsName(i.getDescription()).setInvoiceNumber(i.getInvoiceNumber()).setQty(i.getQty())
                        .setInvoiceDate(Date.from(LocalDate.parse(i.getInvoiceDate()).atStartOfDay(ZoneId.systemDefault()).toInstant()))));
        return result;
    }

    private static Set<String> numbersOf(PartsItemDto line) {
        return Stream.of(line.getPartsNum(), line.getAltPartsNum()).map(PartsUtils::normalizePartNumber).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    /** The part number of the request's line that the invoiced stock matches, else the stock's own number. */
    private String linePartsNumber(EmsVehicleDto vehicle, Invoice invoice) {
        Stock stock = stock(invoice.getInventoryId());
        return vehicle.getPartsItemList().stream().filter(line -> stock.numbers().stream().anyMatch(numbersOf(line)::contains))
                .map(PartsItemDto::getPartsNum).findFirst().orElse(invoice.getPartsNumber());
    }

    private InventorySource sourceOf(String owner) {
        if (owner.equalsIgnoreCase(clientInfo.getClientId())) {
            return InventorySource.CLIENT;
        }
        PartsMatchClientInfo ownerInfo = clients.get(owner);
        return ownerInfo != null && Objects.equals(ownerInfo.getOwnerId(), clientInfo.getOwnerId()) ? InventorySource.SAMEOWNER : InventorySource.GROUP;
    }

    private Stock stock(Long inventoryId) {
        return inventory.stream().filter(s -> s.inventoryId.equals(inventoryId)).findFirst().orElse(null);
    }

    private List<Invoice> history(Long pnId, String vin, String emsFileName) {
        return invoices.stream().filter(i -> (pnId == null || pnId.equals(i.getPnId()))
                && (StringUtils.isBlank(vin) || vin.equalsIgnoreCase(i.getVin()))
                && (StringUtils.isBlank(emsFileName) || emsFileName.equalsIgnoreCase(i.getEmsFileName()))).toList();
    }

    private Reply issueInvoice(IssueInvoiceRequest request) {
        Stock stock = stock(request.getInventoryId());
        if (stock == null) {
            return text(404, "No inventory item " + request.getInventoryId());
        }
        if (invoices.stream().anyMatch(i -> i.getInvoiceNumber().equals(request.getInvoiceNumber()))) {
            return text(409, "Invoice number " + request.getInvoiceNumber() + " already exists");
        }
        if (request.isReduceInventory() && stock.qty < request.getQty()) {
            return text(409, "Only " + stock.qty + " of " + stock.partsNumber + " in stock");
        }
        if (request.isReduceInventory()) {
            stock.qty -= request.getQty();
        }
        Invoice invoice = new Invoice().setId(invoices.size() + 1L).setInvoiceNumber(request.getInvoiceNumber())
                .setVin(request.getVin()).setEmsFileName(request.getEmsFileName()).setDescription(request.getDescription())
                .setPnId(stock.pnId).setInventoryId(stock.inventoryId).setPartsNumber(stock.partsNumber)
                .setInvoicePreference(request.getInvoicePreference()).setInvoiceDate(request.getInvoiceDate().toLocalDate().toString())
                .setQty(request.getQty()).setPrice(request.getPrice()).setCost(request.getCost()).setTaxes(request.getTaxes())
                .setTaxRate(request.getTaxes().stream().mapToDouble(Tax::getRate).sum())
                .setReducedQty(request.isReduceInventory() ? request.getQty() : 0)
                .setSupplierTaxId(request.getSupplierTaxId()).setIsVendorInventory(request.isVendorInventory());
        invoices.add(invoice);
        nextInvoiceNumber = Math.max(nextInvoiceNumber, request.getInvoiceNumber() + 1);
        return json(new IssueInvoiceResponse().setSuccess(true).setMessage("Invoice " + invoice.getInvoiceNumber() + " issued")
                .setInvoiceId(invoice.getId()).setPnId(stock.pnId).setInvoices(history(stock.pnId, request.getVin(), request.getEmsFileName())));
    }

    private Reply invoiceHistory(InvoiceHistoryRequest request) {
        boolean preferenceSet = !invoicePreference.getSuppliers().isEmpty() && invoicePreference.getClient().getBillToName() != null;
        return json(new NewInvoiceResponse().setInvoices(history(request.getPnId(), request.getVin(), request.getEmsFileName()))
                .setNextInvoiceNumber(request.isWithNextId() && preferenceSet ? nextInvoiceNumber : null));
    }

    private Reply searchInvoices(InvoiceSearchRequest request) {
        return json(invoices.stream()
                .filter(i -> StringUtils.isBlank(request.getVin()) || StringUtils.containsIgnoreCase(i.getVin(), request.getVin().trim()))
                .filter(i -> request.getStartDate() == null || !LocalDate.parse(i.getInvoiceDate()).isBefore(request.getStartDate()))
                .filter(i -> request.getEndDate() == null || !LocalDate.parse(i.getInvoiceDate()).isAfter(request.getEndDate()))
                .filter(i -> request.getInvoiceNumber() == null || request.getInvoiceNumber().equals(i.getInvoiceNumber()))
                .sorted(Comparator.comparing(Invoice::getInvoiceNumber).reversed()).toList());
    }

    private Reply voidInvoice(InvoiceVoidRequest request) {
        Invoice invoice = invoices.stream().filter(i -> request.getId() != null ? request.getId().equals(i.getId())
                : i.getInvoiceNumber().equals(request.getInvoiceNumber())).findFirst().orElse(null);
        if (invoice == null || invoice.isVoided()) {
            return text(invoice == null ? 404 : 409, "Invoice " + request.getInvoiceNumber() + (invoice == null ? " not found" : " is already void"));
        }
        invoice.setVoided(true);
        if (!request.isReturnQty()) {
            return text(200, "success");
        }
        Stock stock = stock(invoice.getInventoryId());
        if (stock == null || invoice.getReducedQty() == null || invoice.getReducedQty() == 0) {
            return text(200, "voided, nothing returned to stock");
        }
        stock.qty += invoice.getReducedQty();
        invoice.setReducedQty(0);
        return text(200, "success");
    }

    private static List<String> invoiceLines(Invoice invoice, String title) {
        InvoicePreference from = invoice.getInvoicePreference();
        double amount = invoice.getQty() * invoice.getPrice();
        List<String> lines = new ArrayList<>(List.of(title + " " + invoice.getInvoiceNumber() + (invoice.isVoided() ? " - VOID" : ""),
                "Date: " + invoice.getInvoiceDate(),
                "From: " + join(from.getCompanyName(), from.getCompanyAddress1(), from.getCompanyAddress2(), from.getCompanyCity(),
                        from.getCompanyProvince(), from.getCompanyZip(), from.getCompanyPhone(), from.getCompanyEmail()),
                "Tax ID: " + StringUtils.defaultString(invoice.getSupplierTaxId()),
                "Bill to: " + join(from.getBillToName(), from.getBillToAddress1(), from.getBillToAddress2(), from.getBillToCity(),
                        from.getBillToProvince(), from.getBillToZip()),
                "Ship to: " + join(from.getShipToName(), from.getShipToAddress1(), from.getShipToAddress2(), from.getShipToCity(),
                        from.getShipToProvince(), from.getShipToZip()),
                "VIN: " + invoice.getVin() + "   Estimate: " + StringUtils.defaultString(invoice.getEmsFileName()),
                "Part: " + invoice.getPartsNumber() + "   " + invoice.getDescription(),
                String.format("Qty %d x %.2f = %.2f", invoice.getQty(), invoice.getPrice(), amount)));
        double total = amount;
        for (Tax tax : Objects.requireNonNullElse(invoice.getTaxes(), List.<Tax>of())) {
            total += amount * tax.getRate() / 100;
            lines.add(String.format("%s %s%%: %.2f", tax.getName(), tax.getRate(), amount * tax.getRate() / 100));
        }
        lines.add(String.format("Total: %.2f", total));
        return lines;
    }

    private static List<String> reportLines(LineItemReportRequest report) {
        List<String> lines = new ArrayList<>(List.of("LINE ITEM REPORT",
                "RO: " + StringUtils.defaultString(report.getRoNumber()) + "   Claim: " + StringUtils.defaultString(report.getClaimNumber())
                        + "   Estimate: " + StringUtils.defaultString(report.getEstimateId()),
                "VIN: " + StringUtils.defaultString(report.getVin()) + "   Vehicle: " + StringUtils.defaultString(report.getVehicle()),
                "Line | Type | Part # | Description | Qty | Amount"));
        double total = 0;
        for (LineItemReportRequest.LineItemDto item : Objects.requireNonNullElse(report.getLineItems(), List.<LineItemReportRequest.LineItemDto>of())) {
            double amount = Objects.requireNonNullElse(item.getAmtAfterDisc(), 0d);
            total += amount;
            lines.add(String.format("%s | %s | %s | %s | %s | %.2f", item.getLineNum(), item.getPartsTypeName(), item.getPartsNum(),
                    item.getDescription(), item.getQty(), amount));
        }
        lines.add(String.format("Total: %.2f", total));
        return lines;
    }

    private static String join(String... values) {
        return Stream.of(values).filter(StringUtils::isNotBlank).collect(Collectors.joining(", "));
    }

    /** Reads the text of the uploaded PDF and answers line number → EmsPdfData for each line in the PDF_LINE format. */
    private Reply readEstimatePdf(String contentType, byte[] body) {
        String boundary = "\r\n--" + StringUtils.substringAfter(contentType, "boundary=");
        String multipart = new String(body, StandardCharsets.ISO_8859_1);
        int part = multipart.indexOf("name=\"file\"");
        int start = multipart.indexOf("\r\n\r\n", Math.max(part, 0)) + 4;
        int end = multipart.indexOf(boundary, start);
        if (part < 0 || end < 0) {
            return text(400, "No file in the upload");
        }
        Map<Integer, EmsPdfData> found = new TreeMap<>();
        try (PDDocument document = Loader.loadPDF(multipart.substring(start, end).getBytes(StandardCharsets.ISO_8859_1))) {
            for (String line : new PDFTextStripper().getText(document).split("\\R")) {
                Matcher m = PDF_LINE.matcher(line.trim());
                if (m.matches()) {
                    int lineNumber = Integer.parseInt(m.group(2));
                    found.put(lineNumber, new EmsPdfData(m.group(1), lineNumber, m.group(3), m.group(4).trim()));
                }
            }
        } catch (IOException e) {
            return text(400, "Not a readable PDF: " + e.getMessage());
        }
        return json(found);
    }

    private static Reply pdf(List<String> lines) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int first = 0; first < lines.size(); first += 50) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(14);
                    content.newLineAtOffset(40, 750);
                    for (String line : lines.subList(first, Math.min(first + 50, lines.size()))) {
                        // the standard font has no glyphs beyond Latin-1
                        content.showText(line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(out);
            return new Reply(200, "application/pdf", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply json(Object value) {
        try {
            return new Reply(200, "application/json", mapper.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The system configuration it serves, which a test may change (e.g. the time of the in-app message). */
    public synchronized ClientConfig systemConfig() {
        return systemConfig;
    }
}
