/*
 * Sends each workstation operation (licensing, parts lookup, invoices, configuration, audit and
 * file upload) to a remote server as one synchronous HTTP request, and maps the reply to DTOs, a
 * status pair, raw bytes, a default object or null. Most public methods go through a chain of
 * private builders: fetchV2 and sendGet call buildRequest, which calls buildServerRequest. That
 * builder forms "<pa.server.url>/<version>/<path>" and adds the client, workstation, version and
 * encrypted signature headers. Message tracking uses buildPortalRequest against "portal.api.url"
 * instead, and the license calls pass their replies through toLicenseResult. All JSON goes through
 * one shared static ObjectMapper, and each call creates a fresh HttpClient and blocks until the
 * reply arrives.
 */
package com.velmerix.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.VersionInfo;
import com.velmerix.client.ClientAd2AuditDto;
import com.velmerix.client.ClientConfig;
import com.velmerix.client.ClientEmsFolderDto;
import com.velmerix.client.ClientV3;
import com.velmerix.client.MessageClickRequest;
import com.velmerix.client.MessageOpenRequest;
import com.velmerix.client.RegistrationClientOption;
import com.velmerix.client.Tax;
import com.velmerix.common.AesCipher;
import com.velmerix.common.Constants;
import com.velmerix.common.DebugInfo;
import com.velmerix.common.License;
import com.velmerix.common.PartsUtils;
import com.velmerix.common.VerUpgrade;
import com.velmerix.common.WorkstationVersionStatus;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.parts.EmsInfo;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.EmsPdfData;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceHistoryRequest;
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
import com.velmerix.parts.PartsMatchDto;
import com.velmerix.parts.PartsParameters;
import com.velmerix.parts.PartsReplaceType;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeExtraDisc;
import com.velmerix.parts.PartsTypeTieredDisc;
import com.velmerix.parts.PkPnDto;
import com.velmerix.parts.PkPnError;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsVehicleDto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps its own property loader and cipher, but the ObjectMapper is static and
 * public, so every instance and any other class reading VelmeRixApiClient.objectMapper share one
 * mapper and its settings.
 */
public class VelmeRixApiClient {

	private static final Logger logger = LoggerFactory.getLogger(VelmeRixApiClient.class);

	/**
	 * Supplies the "pa.server.url" and "portal.api.url" base addresses; getProperties() is read
	 * again on every request build, so each URI reflects the properties at call time.
	 */
	private PropertyLoader config;
	/**
	 * Turns the signedValue argument into the Constants.signHeader value by encrypting it with
	 * AppUtils.APP_KEY, in every builder that adds the signature header.
	 */
	private AesCipher signer = new AesCipher();
	/**
	 * JavaTimeModule lets java.time fields serialize and deserialize; the unknown-properties
	 * setting is applied in the constructor, so it holds only after at least one client has been
	 * constructed.
	 */
	public static ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

	public VelmeRixApiClient() {
		config = new PropertyLoader();
		// With FAIL_ON_UNKNOWN_PROPERTIES off, server replies may carry fields the DTOs do not
		// declare without failing; because the mapper is static, every new instance reapplies this
		// same setting to the shared object.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Posts to v4/register-with-key. accountLimit goes where other calls pass the signed value, so
	 * it is what gets encrypted into the signature header. Any exception, including a bad URI or
	 * an interrupted send, becomes License.exception with the exception message instead of
	 * propagating.
	 */
	public Pair<Integer, String> registerWorkstation(String clientId, String wsId, String installKey, String accountLimit, Long submitTime) {
		try {
			// The JSON is assembled by concatenation: workstation and installKey quoted,
			// submitTime as a bare number. For example wsId "W1", submitTime 1000 and key "K" give
			// {"workstation":"W1","submitTime":1000,"installKey":"K"}, and a null submitTime
			// prints as the literal null.
			String requestBody = "{\"workstation\":\"" + wsId + "\",\"submitTime\":" + submitTime + ",\"installKey\":\"" + installKey + "\"}";
			// submitTime is both sent in the body and handed to toLicenseResult, which passes it
			// with the first part of a 200 reply to PartsUtils.computeStatus.
			return toLicenseResult(postBody(clientId, wsId, accountLimit, "register-with-key", "v4", requestBody), submitTime);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return Pair.of(License.exception.getStatus(), e.getMessage());
		}
	}

	/**
	 * Same licensing flow as registration, but only workstation and submitTime are posted, to
	 * v2/validate through postSubmitTime; every failure is mapped to License.exception.
	 */
	public Pair<Integer, String> validateWorkstation(String clientId, String wsId, String accountLimit, Long submitTime) {
		try {
			return toLicenseResult(postSubmitTime(clientId, wsId, accountLimit, submitTime, "validate"), submitTime);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return Pair.of(License.exception.getStatus(), e.getMessage());
		}
	}

	/**
	 * Unlike the signed builders, this request carries only Content-Type and version headers: no
	 * client, workstation or signature header. A non-200 reply throws IOException with the status
	 * code, and a 200 whose body is not a JSON array returns an empty list.
	 */
	public List<RegistrationClientOption> getRegistrationClients(Integer clientGroupId) throws URISyntaxException, IOException, InterruptedException {
		var request = HttpRequest.newBuilder()
				.uri(new URI(config.getProperties().getProperty("pa.server.url") + "/v4/registration-clients?client-group-id=" + clientGroupId))
				.header("Content-Type", "application/json")
				.header(Constants.versionHeader, VersionInfo.VERSION.getValue())
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() == 200) {
			List<RegistrationClientOption> registrationClients = new ArrayList<>();
			var rootNode = objectMapper.readTree(response.body());
			if (rootNode != null && rootNode.isArray()) {
				// Each array element becomes an option built from its "oid" and "name" fields;
				// path(...).asText(null) yields null for a missing field rather than throwing.
				for (var item : rootNode) {
					registrationClients.add(new RegistrationClientOption(
							item.path("oid").asText(null),
							item.path("name").asText(null)
					));
				}
			}
			return registrationClients;
		}
		throw new IOException("Failed to get registration clients: HTTP " + response.statusCode());
	}

	/**
	 * The response is never inspected and exceptions are only logged, so callers cannot tell
	 * whether the audit event reached the server.
	 */
	public void postAuditEvent(String clientId, String wsId, String signedValue, String event, String subject) {
		try {
			sendEvent(clientId, wsId, signedValue, "audit", event, subject);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Posts to v2/<path> with a concatenated JSON body holding workstation, event and subject, and
	 * returns the raw response without checking its status.
	 */
	private HttpResponse<String> sendEvent(String clientId, String wsId, String signedValue, String path, String event, String subject) throws URISyntaxException, IOException, InterruptedException {
		var request = buildServerRequest(clientId, signedValue, wsId, path, "v2")
				.POST(HttpRequest.BodyPublishers.ofString("{\"workstation\":\"" + wsId + "\",\"event\":\"" + event
						+ "\",\"subject\":\"" + subject + "\"}"))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Like the other v2 list getters below, this is a GET through fetchV2, which puts
	 * SearchState.vendorId in the workstation header. The body is parsed without checking the
	 * status code, so a non-200 reply surfaces as whatever Jackson reads from it or as a parse
	 * exception.
	 */
	public List<PartsType> getPartsTypes(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "parts-type");
		return objectMapper.readerForListOf(PartsType.class).readValue(response.body());
	}

	public List<PartsReplaceType> getPartsReplaceTypes(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "parts-replace");
		return objectMapper.readerForListOf(PartsReplaceType.class).readValue(response.body());
	}

	public List<EmsSource> getEmsSources(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "ems-source");
		return objectMapper.readerForListOf(EmsSource.class).readValue(response.body());
	}

	public List<PartsTypeTieredDisc> getPartsTypeTieredDiscounts(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "parts-discount");
		return objectMapper.readerForListOf(PartsTypeTieredDisc.class).readValue(response.body());
	}

	public List<PartsTypeExtraDisc> getPartsTypeExtraDiscounts(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "parts-extra-discount");
		return objectMapper.readerForListOf(PartsTypeExtraDisc.class).readValue(response.body());
	}

	/**
	 * GET v5/parts-configs, parsed as a single PartsConfig whatever the status code.
	 */
	public PartsConfig getPartsConfig(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = sendGet(clientId, signedValue, "parts-configs", "v5");
		return objectMapper.readerFor(PartsConfig.class).readValue(response.body());
	}

	/**
	 * A non-200 reply gives a default-constructed InvoicePreferenceV2 rather than null, so callers
	 * always receive an object.
	 */
	public InvoicePreferenceV2 getInvoicePreferenceV2(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = sendGet(clientId, signedValue, "invoice-preference-v2", "v5");
		if (response.statusCode() != 200) {
			return new InvoicePreferenceV2();
		}
		return objectMapper.readerFor(InvoicePreferenceV2.class).readValue(response.body());
	}

	/**
	 * Sets clientId on the caller's DTO before serializing it, so the passed object is changed.
	 * The body of a 200 reply is parsed as the returned Long; a non-200 reply gives null, and a
	 * non-numeric 200 body throws NumberFormatException.
	 */
	public Long updateInvoicePreferenceClient(String clientId, String signedValue, String wsId, InvoicePreferenceClient invoicePreferenceClient) throws URISyntaxException, IOException, InterruptedException {
		invoicePreferenceClient.setClientId(clientId);
		var request = buildServerRequest(clientId, signedValue, wsId, "invoice-preference-client", "v5")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoicePreferenceClient)))
				.build();
		var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to update invoice preference");
			return null;
		}
		return Long.parseLong(response.body());
	}

	/**
	 * Same contract as updateInvoicePreferenceClient, for suppliers: clientId is written onto the
	 * passed object, and the id comes back as a Long, or null on a non-200 reply.
	 */
	public Long updateInvoicePreferenceSupplier(String clientId, String signedValue, String wsId, InvoicePreferenceSupplier invoicePreferenceSupplier) throws URISyntaxException, IOException, InterruptedException {
		invoicePreferenceSupplier.setClientId(clientId);
		var request = buildServerRequest(clientId, signedValue, wsId, "invoice-preference-supplier", "v5")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoicePreferenceSupplier)))
				.build();
		var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to update supplier");
			return null;
		}
		return Long.parseLong(response.body());
	}

	/**
	 * supplierId becomes a path segment, so 42 gives v5/invoice-preference-supplier/42 and a null
	 * id gives the segment "null". The result is true only for status 200.
	 */
	public boolean deleteInvoicePreferenceSupplier(String clientId, String signedValue, String wsId, Long supplierId) throws URISyntaxException, IOException, InterruptedException {
		var request = buildServerRequest(clientId, signedValue, wsId, "invoice-preference-supplier/" + supplierId, "v5")
				.DELETE()
				.build();
		var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to delete supplier");
			return false;
		}
		return true;
	}

	/**
	 * Goes to the portal base URL rather than the server URL. A non-200 reply is only logged,
	 * while transport and URI errors still propagate as checked exceptions.
	 */
	public void recordMessageOpen(String clientId, String signedValue, String wsId, MessageOpenRequest request) throws URISyntaxException, IOException, InterruptedException {
		var portalRequest = buildPortalRequest(clientId, signedValue, wsId, "api/client/message/open")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(request)))
				.build();
		var response = HttpClient.newHttpClient().send(portalRequest, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to record message open");
		}
	}

	public void recordMessageClick(String clientId, String signedValue, String wsId, MessageClickRequest request) throws URISyntaxException, IOException, InterruptedException {
		var portalRequest = buildPortalRequest(clientId, signedValue, wsId, "api/client/message/click")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(request)))
				.build();
		var response = HttpClient.newHttpClient().send(portalRequest, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to record message click");
		}
	}

	/**
	 * A non-200 reply from v4/tax-rate logs and returns an empty mutable list. Otherwise the body
	 * is read through an explicit List<Tax> collection type, so the elements come back as Tax
	 * objects.
	 */
	public List<Tax> getTaxes(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = sendGet(clientId, signedValue, "tax-rate", "v4");
		if (response.statusCode() != 200) {
			logger.error("failed to get taxes");
			return new ArrayList<>();
		} else {
			CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, Tax.class);
			return objectMapper.readerFor(listType).readValue(response.body());
		}
	}

	/**
	 * Built through buildRequest, so the workstation header carries SearchState.vendorId rather
	 * than a passed wsId. A non-200 reply gives a response with an empty invoice list, so callers
	 * can iterate without a null check.
	 */
	public NewInvoiceResponse getInvoiceHistory(String clientId, String signedValue, InvoiceHistoryRequest invoiceHistoryRequest) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, "invoice-history", "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoiceHistoryRequest)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to get invoice history");
			return new NewInvoiceResponse().setInvoices(new ArrayList<>());
		} else {
			return objectMapper.readerFor(NewInvoiceResponse.class).readValue(response.body());
		}
	}

	/**
	 * Unlike getInvoiceHistory, a non-200 reply here throws an unchecked RuntimeException, which
	 * callers must catch or let end the search.
	 */
	public List<Invoice> searchInvoices(String clientId, String signedValue, InvoiceSearchRequest invoiceSearchRequest) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, "invoice-search", "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoiceSearchRequest)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to search invoice");
			throw new RuntimeException("failed to search invoice");
		} else {
			CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, Invoice.class);
			return objectMapper.readerFor(listType).readValue(response.body());
		}
	}

	/**
	 * ?lang= is appended only when lang is not blank. For example id 7 and "fr" give
	 * v4/invoice/7/pdf?lang=fr, while null, "" or "  " add no query. The body is read as raw
	 * bytes, and null is returned on a non-200 reply.
	 */
	public byte[] getInvoicePdf(String clientId, String signedValue, Long invoiceId, String lang) throws URISyntaxException, IOException, InterruptedException {
		String path = "invoice/" + invoiceId + "/pdf";
		if (StringUtils.isNotBlank(lang)) {
			path += "?lang=" + lang;
		}

		var request = buildRequest(clientId, signedValue, path, "v4")
				.GET()
				.build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			logger.error("failed to get invoice pdf: {}", response.statusCode());
			return null;
		} else {
			return response.body();
		}
	}

	/**
	 * Uses the same lang rule as getInvoicePdf; the invoice is posted as JSON to
	 * v4/preview-invoice, and the reply bytes are returned as they are, or null on a non-200
	 * reply.
	 */
	public byte[] getInvoicePreviewPdf(String clientId, String signedValue, Invoice invoice, String lang) throws URISyntaxException, IOException, InterruptedException {
		String path = "preview-invoice";
		if (StringUtils.isNotBlank(lang)) {
			path += "?lang=" + lang;
		}

		var request = buildRequest(clientId, signedValue, path, "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoice)))
				.build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			logger.error("failed to get invoice preview pdf: {}", response.statusCode());
			return null;
		} else {
			return response.body();
		}
	}

	/**
	 * Posts the report request as JSON to v4/report/line-item/pdf with the optional lang query,
	 * and returns the reply bytes or null on a non-200 reply.
	 */
	public byte[] getLineItemReportPdf(String clientId, String signedValue, LineItemReportRequest lineItemReportRequest, String lang) throws URISyntaxException, IOException, InterruptedException {
		String path = "report/line-item/pdf";
		if (StringUtils.isNotBlank(lang)) {
			path += "?lang=" + lang;
		}

		var request = buildRequest(clientId, signedValue, path, "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(lineItemReportRequest)))
				.build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			logger.error("failed to get line item pdf: {}", response.statusCode());
			return null;
		} else {
			return response.body();
		}
	}

	/**
	 * GET v3/client-info, parsed into ClientV3 without a status check.
	 */
	public ClientV3 getClientInfo(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = sendGet(clientId, signedValue, "client-info", "v3");
		return objectMapper.readerFor(ClientV3.class).readValue(response.body());
	}

	/**
	 * Posts an empty body; only the status is checked, and a failure is logged, not thrown.
	 */
	public void updateNetworkInfo(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, "update-network", "v3")
				.POST(HttpRequest.BodyPublishers.noBody())
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("Failed to update network info: {}", response.statusCode());
		}
	}

	/**
	 * A 200 body is read as a JSON array of strings; any other status is logged and gives an empty
	 * list.
	 */
	public List<String> getSameNetworkClients(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, "same-network-client", "v3")
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() == 200) {
			CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, String.class);
			return objectMapper.readValue(response.body(), listType);
		} else {
			logger.error("Failed to get same network clients: {}", response.statusCode());
			return new ArrayList<>();
		}
	}

	/**
	 * Parsed as a raw Map, so nested values take Jackson's default types: maps, lists, strings,
	 * numbers and booleans.
	 */
	public Map<String, Object> getGlobalConfig(String clientId, String signedValue) throws URISyntaxException, IOException, InterruptedException {
		HttpResponse<String> response = fetchV2(clientId, signedValue, "globalConfig");
		return objectMapper.readerFor(Map.class).readValue(response.body());
	}

	/**
	 * An unsigned GET through fetchFromServer. The path embeds VersionInfo.VERSION by string
	 * concatenation, which uses its toString, while the headers elsewhere use getValue().
	 */
	public VerUpgrade getVersionUpgrade(String clientId, String wsId) throws URISyntaxException, IOException, InterruptedException {
		return (VerUpgrade) fetchFromServer(clientId, wsId, "version/" + VersionInfo.VERSION, VerUpgrade.class);
	}

	/**
	 * A signed v3 GET that uses the passed wsId instead of the vendor id. A non-200 reply is
	 * logged at warn level and gives null.
	 */
	public WorkstationVersionStatus getWorkstationVersionStatus(String clientId, String signedValue, String wsId) throws URISyntaxException, IOException, InterruptedException {
		var request = buildServerRequest(clientId, signedValue, wsId, "version-status/" + VersionInfo.VERSION, "v3")
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.warn("Failed to get workstation version status: {}", response.statusCode());
			return null;
		}
		return objectMapper.readerFor(WorkstationVersionStatus.class).readValue(response.body());
	}

	/**
	 * An unsigned GET to v2/pp whose body is parsed as a Boolean; fetchFromServer returns Object,
	 * hence the cast.
	 */
	public Boolean getPriceProfile(String clientId, String wsId) throws URISyntaxException, IOException, InterruptedException {
		return (Boolean) fetchFromServer(clientId, wsId, "pp", Boolean.class);
	}

	/**
	 * Sends only the content-type, client and version headers, with no workstation or signature
	 * header, and parses whatever body comes back into the given class without a status check. The
	 * raw Class parameter makes the return type Object, so callers cast.
	 */
	private Object fetchFromServer(String clientId, String wsId, String path, Class type) throws URISyntaxException, IOException, InterruptedException {
		var request = HttpRequest.newBuilder()
				.uri(new URI(config.getProperties().getProperty("pa.server.url") + "/v2/" + path))
				.header("Content-Type", "application/json")
				.header(Constants.clientHeader, clientId)
				.header(Constants.versionHeader, VersionInfo.VERSION.getValue())
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return objectMapper.readerFor(type).readValue(response.body());
	}

	/**
	 * Fixes the version segment to v2 for the caller-chosen path used by matchParts.
	 */
	private HttpRequest.Builder buildV2Request(String clientId, String signedValue, String path) throws URISyntaxException {
		return buildRequest(clientId, signedValue, path, "v2");
	}

	/**
	 * Fills the workstation header from the static SearchState.vendorId, so these calls take no
	 * wsId argument and send whatever that field holds at call time.
	 */
	private HttpRequest.Builder buildRequest(String clientId, String signedValue, String path, String version) throws URISyntaxException {
		return buildServerRequest(clientId, signedValue, SearchState.vendorId, path, version);
	}

	/**
	 * Central builder. For example version "v5" and path "ems-folder" give
	 * "<pa.server.url>/v5/ems-folder", and the path may carry a query string. Illegal URI
	 * characters throw URISyntaxException. It returns an unbuilt Builder so the caller adds the
	 * method, the body or extra headers such as the client date.
	 */
	private HttpRequest.Builder buildServerRequest(String clientId, String signedValue, String wsId, String path, String version) throws URISyntaxException {
		return HttpRequest.newBuilder()
				.uri(new URI(config.getProperties().getProperty("pa.server.url") + "/" + version + "/" + path))
				.header("Content-Type", "application/json")
				.header(Constants.clientHeader, clientId)
				.header(Constants.wsHeader, wsId)
				.header(Constants.versionHeader, VersionInfo.VERSION.getValue())
				.header(Constants.signHeader, signer.encrypt(signedValue, AppUtils.APP_KEY));
	}

	/**
	 * Carries the same headers as buildServerRequest except Content-Type.
	 * HttpRequest.Builder.header adds a value rather than replacing one, so starting from
	 * buildServerRequest would send two Content-Type values next to the multipart one.
	 */
	private HttpRequest.Builder buildRequestWithoutContentType(String clientId, String signedValue, String wsId, String path, String version) throws URISyntaxException {
		return HttpRequest.newBuilder()
				.uri(new URI(config.getProperties().getProperty("pa.server.url") + "/" + version + "/" + path))
				.header(Constants.clientHeader, clientId)
				.header(Constants.wsHeader, wsId)
				.header(Constants.versionHeader, VersionInfo.VERSION.getValue())
				.header(Constants.signHeader, signer.encrypt(signedValue, AppUtils.APP_KEY));
	}

	/**
	 * The base comes from "portal.api.url", with no version segment before the path; the headers
	 * match buildServerRequest, including the encrypted signature.
	 */
	private HttpRequest.Builder buildPortalRequest(String clientId, String signedValue, String wsId, String path) throws URISyntaxException {
		return HttpRequest.newBuilder()
				.uri(new URI(config.getProperties().getProperty("portal.api.url") + "/" + path))
				.header("Content-Type", "application/json")
				.header(Constants.clientHeader, clientId)
				.header(Constants.wsHeader, wsId)
				.header(Constants.versionHeader, VersionInfo.VERSION.getValue())
				.header(Constants.signHeader, signer.encrypt(signedValue, AppUtils.APP_KEY));
	}

	/**
	 * Fixes the version to v2 for the validate call.
	 */
	private HttpResponse<String> postSubmitTime(String clientId, String wsId, String accountLimit, Long submitTime, String path) throws URISyntaxException, IOException, InterruptedException {
		return postSubmitTimeVersioned(clientId, wsId, accountLimit, submitTime, path, "v2");
	}

	/**
	 * The body holds only workstation and submitTime, and accountLimit is again passed as the
	 * value encrypted into the signature header.
	 */
	private HttpResponse<String> postSubmitTimeVersioned(String clientId, String wsId, String accountLimit, Long submitTime, String path, String version) throws URISyntaxException, IOException, InterruptedException {
		String body = "{\"workstation\":\"" + wsId + "\",\"submitTime\":" + submitTime + "}";
		var request = buildServerRequest(clientId, accountLimit, wsId, path, version)
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts the caller's prebuilt JSON string unchanged and returns the raw response for
	 * toLicenseResult.
	 */
	private HttpResponse<String> postBody(String clientId, String wsId, String accountLimit, String path, String version, String requestBody) throws URISyntaxException, IOException, InterruptedException {
		var request = buildServerRequest(clientId, accountLimit, wsId, path, version)
				.POST(HttpRequest.BodyPublishers.ofString(requestBody))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Fixes the version to v2 for the simple list and config getters.
	 */
	private HttpResponse<String> fetchV2(String clientId, String signedValue, String path) throws URISyntaxException, IOException, InterruptedException {
		return sendGet(clientId, signedValue, path, "v2");
	}

	/**
	 * All GETs through here take the vendor id as workstation header via buildRequest and return
	 * the raw response, leaving status handling to the caller.
	 */
	private HttpResponse<String> sendGet(String clientId, String signedValue, String path, String version) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, path, version).GET().build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Maps a license reply to (status, message). A 200 reply becomes a computed status plus the
	 * text after the separator. Other codes map to fixed License statuses: 201 wsCreated, 401
	 * noSubscription, 400 and 403 error, 500 and above exception, and anything else unknow.
	 */
	private Pair<Integer, String> toLicenseResult(HttpResponse<String> response, Long submitTime) {
		if (response.statusCode() == 200) {
			String body = response.body();
			// String.split takes a regex, and "====" has no special characters, so it splits on
			// the literal text. For example "A====B" yields (computeStatus("A", t), "B"), while
			// "A" or "A====" yields one element, so the message is "".
			String[] split = body.split("====");
			return Pair.of(PartsUtils.computeStatus(split[0], submitTime), split.length > 1 ? split[1] : "");
		} else if (response.statusCode() == 201) {
			return Pair.of(License.wsCreated.getStatus(), response.body());
		} else if (response.statusCode() == 401) {
			return Pair.of(License.noSubscription.getStatus(), response.body());
		} else if (response.statusCode() == 403) {
			// The dialog and System.exit are queued on the Swing event thread. This method still
			// returns the error pair at once, and the process ends only after the dialog call
			// returns on that thread.
			SwingUtilities.invokeLater(() -> {
				MessageDialogs.showMessage(null, response.body(),
						"Message", javax.swing.JOptionPane.INFORMATION_MESSAGE);
				System.exit(0);
			});
			return Pair.of(License.error.getStatus(), response.body());
		} else if (response.statusCode() == 426) {
			// 426 is not mapped through License, so callers must compare against the raw number.
			return Pair.of(426, response.body());
		} else if (response.statusCode() == 400) {
			return Pair.of(License.error.getStatus(), response.body());
		} else if (response.statusCode() >= 500) {
			return Pair.of(License.exception.getStatus(), response.body());
		} else {
			return Pair.of(License.unknow.getStatus(), response.body());
		}
	}

	/**
	 * Each part item is normalized in place before posting to v5/collect-parts: the description is
	 * cleaned, and the characters in Constants.REMOVE_FROM_PARTS_NUMBER and
	 * REMOVE_FROM_ALT_PARTS_NUMBER are stripped from the two part numbers. The caller's DTO is
	 * changed. A 200 reply is parsed into EmsPartsMatchDto; any other status gives null.
	 */
	public EmsPartsMatchDto collectParts(String clientId, String signedValue, String wsId, EmsVehicleDto emsVehicleDto) throws Exception {
		// A null DTO, or a null or empty item list, skips normalization, but the request is still
		// sent.
		if (emsVehicleDto != null && emsVehicleDto.getPartsItemList() != null && !emsVehicleDto.getPartsItemList().isEmpty()) {
			emsVehicleDto.getPartsItemList().forEach(item -> {
				item.setDesc(PartsUtils.cleanDescription(item.getDesc()));
				item.setPartsNum(PartsUtils.removeChars(item.getPartsNum(), Constants.REMOVE_FROM_PARTS_NUMBER));
				item.setAltPartsNum(PartsUtils.removeChars(item.getAltPartsNum(), Constants.REMOVE_FROM_ALT_PARTS_NUMBER));
			});
		}
		var request = buildServerRequest(clientId, signedValue, wsId, "collect-parts", "v5")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(emsVehicleDto)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("parts search request failed with code {}, reason: {}", response.statusCode(), response.body());
			logger.error("failed to upload parts: {} {} {}", emsVehicleDto.getYear(), emsVehicleDto.getMake(), emsVehicleDto.getModel());
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), EmsPartsMatchDto.class)
				: null;
	}

	/**
	 * The reply body is only logged with the VIN and file id; its status is not checked.
	 */
	public void uploadFullEmsInfo(String clientId, String signedValue, String wsId, EmsInfo emsInfo) throws Exception {
		var request = buildServerRequest(clientId, signedValue, wsId, "full-upload", "v5")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(emsInfo)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		logger.info("full upload: {} {}, result: {}", emsInfo.getVin(), emsInfo.getFileId(), response.body());
	}

	/**
	 * On a non-200 reply this returns a failure response whose message is the raw reply body, not
	 * null and not an exception, and it logs the request JSON for diagnosis.
	 */
	public IssueInvoiceResponse issueInvoice(String clientId, String signedValue, String wsId, IssueInvoiceRequest issueInvoiceRequest) throws Exception {
		var request = buildServerRequest(clientId, signedValue, wsId, "issue-invoice", "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(issueInvoiceRequest)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to issue invoice");
			logger.error("Request: {}", objectMapper.writeValueAsString(issueInvoiceRequest));
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), IssueInvoiceResponse.class)
				: new IssueInvoiceResponse().setSuccess(false).setMessage(response.body());
	}

	/**
	 * The keep-type list is sent as a JSON array, for example [1,3]; a non-200 reply is logged
	 * with its body.
	 */
	public void updatePartsKeepType(String clientId, String signedValue, String wsId, List<Integer> keepTypes) throws Exception {
		var request = buildServerRequest(clientId, signedValue, wsId, "parts-pref-keep-type", "v3")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(keepTypes)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("keep parts type update failed with code {}, reason: {}", response.statusCode(), response.body());
		}
	}

	/**
	 * A signed v3 GET through buildRequest; a 200 reply is parsed into PartsParameters, and any
	 * other status is logged and gives null.
	 */
	public PartsParameters getCollectParameters(String clientId, String signedValue) throws Exception {
		var request = buildRequest(clientId, signedValue, "cp-parameters", "v3")
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to get collect parameters");
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), PartsParameters.class)
				: null;
	}

	/**
	 * The body comes from a PkPnError with wsId as workstation, subject as path, and lastTime,
	 * while the header still carries SearchState.vendorId through buildRequest. The reply is
	 * discarded.
	 */
	public void reportPkPnError(String clientId, String signedValue, String wsId, String subject, Long lastTime) throws Exception {
		var request = buildRequest(clientId, signedValue, "cp-error", "v3")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(new PkPnError().setWorkstation(wsId).setPath(subject).setLastTime(lastTime))))
				.build();
		HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts the DTO to v3/pk-pn and returns the server's PkPnDto on 200; any other status logs the
	 * part number and gives null.
	 */
	public PkPnDto generatePkPnMapping(String clientId, String signedValue, PkPnDto pkPnDto) throws Exception {
		var request = buildRequest(clientId, signedValue, "pk-pn", "v3")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(pkPnDto)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to generate mapping id for parts number: {}", pkPnDto.getPn());
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), PkPnDto.class)
				: null;
	}

	/**
	 * Adds a client-date header holding the local date in the default time zone, formatted as
	 * four-digit year, month and day joined by hyphens. A non-200 reply gives null.
	 */
	public ClientConfig getSystemConfig(String clientId, String signedValue, String wsId) throws Exception {
		String currentClientDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		var request = buildServerRequest(clientId, signedValue, wsId, "system-config", "v5")
				.header(Constants.clientDateHeader, currentClientDate)
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to get system configuration");
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), ClientConfig.class)
				: null;
	}

	/**
	 * A GET to v5/ems-folder; a 200 reply is parsed into ClientEmsFolderDto, and any other status
	 * is logged and gives null.
	 */
	public ClientEmsFolderDto getEmsFolderConfig(String clientId, String signedValue, String wsId) throws Exception {
		var request = buildServerRequest(clientId, signedValue, wsId, "ems-folder", "v5")
				.GET()
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to get ems folder configuration");
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), ClientEmsFolderDto.class)
				: null;
	}

	/**
	 * The payload serializes as {"source":[...],"target":[...]}. Map.of rejects null values with
	 * NullPointerException, so both lists must be non-null, though they may be empty.
	 */
	public void updateEmsFolderConfig(String clientId, String signedValue, String wsId, List<String> sources, List<String> targets) throws Exception {
		Map<String, List<String>> payload = Map.of("source", sources, "target", targets);
		var request = buildServerRequest(clientId, signedValue, wsId, "ems-folder", "v5")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to update ems folder configuration");
		}
	}

	/**
	 * The caller picks the path under v2. A 200 reply is parsed into PartsMatchDto; any other
	 * status logs the status and body and gives null.
	 */
	public PartsMatchDto matchParts(String clientId, String signedValue, String path, EmsVehicleDto emsVehicleDto) throws URISyntaxException, IOException, InterruptedException {
		var request = buildV2Request(clientId, signedValue, path)
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(emsVehicleDto)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("parts matching request failed with code {}, reason: {}", response.statusCode(), response.body());
		}
		return response.statusCode() == 200
				? objectMapper.readValue(response.body(), PartsMatchDto.class)
				: null;
	}

	/**
	 * Sends nothing when there are no events. Otherwise it overwrites the wsId on the caller's
	 * object with the static SearchState.wsId before serializing.
	 */
	public void sendDebugInfo(String clientId, String signedValue, DebugInfo debugInfo) throws Exception {
		if (debugInfo == null || debugInfo.getEvents() == null || debugInfo.getEvents().isEmpty()) {
			return;
		}

		debugInfo.setWsId(SearchState.wsId);
		var request = buildRequest(clientId, signedValue, "system-debug", "v3")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(debugInfo)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to debug");
		}
	}

	/**
	 * A non-200 reply throws. Otherwise the result is true only when the body equals "success",
	 * ignoring case, so any other 200 body gives false.
	 */
	public Boolean voidInvoice(String clientId, String signedValue, InvoiceVoidRequest invoiceVoidRequest) throws URISyntaxException, IOException, InterruptedException {
		var request = buildRequest(clientId, signedValue, "invoice-void", "v4")
				.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(invoiceVoidRequest)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			logger.error("failed to void invoice {}", invoiceVoidRequest.getInvoiceNumber());
			throw new RuntimeException("failed to void invoice");
		}
		return response.body().equalsIgnoreCase("success");
	}

	/**
	 * Reads the whole file into memory, wraps it as a single-part multipart body and posts it to
	 * v5/upload-ems. A non-200 reply throws a RuntimeException carrying the body, and a parse
	 * failure is rethrown wrapped.
	 */
	public Map<Integer, EmsPdfData> uploadEmsPdf(String clientId, String signedValue, String wsId, File file) throws Exception {
		// Read file content
		byte[] fileContent = Files.readAllBytes(file.toPath());
		
		// Create multipart form data
		String boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
		// The boundary built above must match the one sent in the Content-Type header below, so
		// the same variable is used for both.
		byte[] multipartBody = buildMultipartBody(fileContent, file.getName(), boundary);
		
		// Debug logging
		logger.debug("Uploading PDF file: {} ({} bytes) with boundary: {}", file.getName(), fileContent.length, boundary);
		logger.debug("Content-Type: multipart/form-data; boundary={}", boundary);
		logger.debug("Request body length: {} bytes", multipartBody.length);
		
		// Create request without default Content-Type header
		var request = buildRequestWithoutContentType(clientId, signedValue, wsId, "upload-ems", "v5")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(multipartBody))
				.build();
		
		// Log request headers for debugging
		logger.debug("Request headers:");
		request.headers().map().forEach((key, values) -> 
			logger.debug("  {}: {}", key, values));
		
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		
		if (response.statusCode() != 200) {
			logger.error("Failed to upload EMS PDF file: {} {}, status: {}, reason: {}", 
				file.getName(), file.getAbsolutePath(), response.statusCode(), response.body());
			throw new RuntimeException("Failed to upload EMS PDF file: " + response.body());
		}
		
		// Parse response and return Map<Integer, EmsPdfData>
		try {
			// JSON object keys arrive as strings and the constructed map type converts them to
			// Integer, so {"1":{...}} yields key 1 mapped to an EmsPdfData.
			MapType mapType = objectMapper.getTypeFactory().constructMapType(
				java.util.Map.class, Integer.class, EmsPdfData.class);
			return objectMapper.readValue(response.body(), mapType);
		} catch (Exception e) {
			logger.error("Failed to parse EMS PDF upload response: {}", e.getMessage());
			throw new RuntimeException("Failed to parse EMS PDF upload response", e);
		}
	}

	/**
	 * Save AD2 audit record to server
	 * 
	 * @return true if successful, false otherwise
	 */
	public boolean saveAd2Audit(String clientId, String signedValue, String wsId, ClientAd2AuditDto auditDto) {
		// Unlike toLicenseResult, a 403 here shows the dialog directly on the calling thread and
		// then exits the process. Every exception, including serialization and URI errors, gives
		// false.
		try {
			var request = buildServerRequest(clientId, signedValue, wsId, "ad2-audit", "v5")
					.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(auditDto)))
					.build();

			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() == 200) {
				return true;
			} else if (response.statusCode() == 403) {
				// License trespass detected (403 Forbidden)
				logger.error("License trespass detected, shutting down: {}", response.body());
				MessageDialogs.showMessage(null, response.body(), "License Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				System.exit(0);
				return false;
			} else {
				logger.error("Failed to save AD2 audit: {}", response.body());
				return false;
			}
		} catch (Exception e) {
			logger.error("Error saving AD2 audit: {}", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Save price threshold to server
	 */
	public void savePriceThreshold(String clientId, String signedValue, String wsId, int threshold) {
		try {
			// The threshold is sent as bare number text, so 15 gives the body "15", under the JSON
			// content type set by buildServerRequest. Failures are only logged.
			var request = buildServerRequest(clientId, signedValue, wsId, "price-threshold", "v5")
					.POST(HttpRequest.BodyPublishers.ofString(String.valueOf(threshold)))
					.build();

			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() != 200) {
				logger.error("Failed to save price threshold: {}", response.body());
			}
		} catch (Exception e) {
			logger.error("Error saving price threshold: {}", e.getMessage(), e);
		}
	}

	/**
	 * Build multipart form data body
	 */
	private byte[] buildMultipartBody(byte[] fileContent, String fileName, String boundary) throws Exception {
		// Produces "--B", CRLF, the Content-Disposition line naming part "file" with the file's
		// name, the application/pdf Content-Type line, an empty line, the raw bytes, then CRLF and
		// "--B--" CRLF, where B is the boundary.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String crlf = "\r\n";
		String twoHyphens = "--";
		
		// Add file part
		baos.write((twoHyphens + boundary + crlf).getBytes("UTF-8"));
		String contentDisposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + crlf;
		baos.write(contentDisposition.getBytes("UTF-8"));
		String contentType = "Content-Type: application/pdf" + crlf;
		baos.write(contentType.getBytes("UTF-8"));
		baos.write(crlf.getBytes("UTF-8")); // Empty line required after headers
		baos.write(fileContent);
		// The CRLF before the closing delimiter belongs to the delimiter, not to the file, so the
		// uploaded bytes end exactly where fileContent ends; the trailing "--" marks the last
		// part.
		String ending = crlf + twoHyphens + boundary + twoHyphens + crlf;
		baos.write(ending.getBytes("UTF-8"));
		
		// Log multipart structure for debugging
		logger.debug("Multipart body structure:");
		logger.debug("  Opening boundary: {}", twoHyphens + boundary);
		logger.debug("  Content-Disposition: {}", contentDisposition.trim());
		logger.debug("  Content-Type: {}", contentType.trim());
		logger.debug("  File content length: {} bytes", fileContent.length);
		logger.debug("  Closing boundary: {}", ending.trim());
		
		return baos.toByteArray();
	}
}
