/*
 * Tests the five upload methods of MultipartUploadClient against a RestTemplate bound to a
 * MockRestServiceServer, so no request leaves the process. Each test registers expected POSTs
 * through expectUpload, calls the client, then calls server.verify() and checks both the returned
 * ResponseDetails and the request the client sent. The matcher in expectUpload is the only writer
 * of sentHeaders and sentBody, so assertions on them are valid only after the client call has run.
 */
package com.ng.integrations.multipart.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.ng.integrations.commons.dto.ResponseDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

class MultipartUploadClientTest {
	private static final String URL = "http://uploads.test/files";

	private final RestTemplate restTemplate = new RestTemplate();
	/**
	 * Binding swaps the template's request factory for the mock one, and the client receives this
	 * same template, so every request it makes reaches the registered expectations.
	 */
	private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
	private final MultipartUploadClient client = new MultipartUploadClient(restTemplate);
	/**
	 * Overwritten by each matched request; when a test expects two uploads, these fields hold only
	 * the second one.
	 */
	private HttpHeaders sentHeaders;
	private String sentBody;

	private void expectUpload(ResponseCreator response) {
		server.expect(method(HttpMethod.POST)).andExpect(request -> {
			assertEquals(URL, request.getURI().toString());
			sentHeaders = request.getHeaders();
			// The cast depends on the mock server building MockClientHttpRequest objects, which
			// expose the written multipart body as text for the string checks below.
			sentBody = ((MockClientHttpRequest) request).getBodyAsString();
		}).andRespond(response);
	}

	private static Resource file(String name) {
		// ByteArrayResource carries no filename, so it is overridden here to give each part the
		// filename that checks such as filename="a.txt" look for.
		return new ByteArrayResource(("content of " + name).getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	private static Map<String, ArrayList<Resource>> files(String key, String... names) {
		ArrayList<Resource> list = new ArrayList<>();
		for (String name : names) {
			list.add(file(name));
		}
		return Map.of(key, list);
	}

	private int parts(String name) {
		// Counts occurrences of name="<key>": n matches split the body into n+1 pieces, and the
		// limit of -1 keeps a trailing empty piece, so two doc parts give 3 pieces and a count of
		// 2. The text inside filename="..." also matches, so form keys must differ from file
		// names.
		return sentBody.split("name=\"" + name + "\"", -1).length - 1;
	}

	private void assertMultipartSent() {
		// isCompatibleWith ignores parameters, so the boundary the client adds to the content type
		// does not break the comparison.
		assertTrue(sentHeaders.getContentType().isCompatibleWith(MediaType.MULTIPART_FORM_DATA));
	}

	@Test
	void uploadFileWithPayloadSendsFilesBeforePayloadAndReturnsResponse() throws Exception {
		expectUpload(withStatus(HttpStatus.CREATED).body("stored"));
		HttpHeaders headers = new HttpHeaders();
		headers.set("clientId", "id-1");

		ResponseDetails details = client.uploadFileWithPayload(files("doc", "a.txt", "b.txt"), headers, URL,
				Map.of("note", "hello"));

		server.verify();
		assertEquals(201, details.getResponseCode());
		assertEquals("stored", details.getBody());
		assertMultipartSent();
		assertEquals("id-1", sentHeaders.getFirst("clientId"));
		assertEquals(2, parts("doc"));
		assertTrue(sentBody.contains("filename=\"a.txt\"") && sentBody.contains("content of b.txt"));
		// Taking the last doc part and the first note part checks that every file part comes
		// before the payload.
		assertTrue(sentBody.lastIndexOf("name=\"doc\"") < sentBody.indexOf("name=\"note\""));
		assertTrue(sentBody.contains("hello"));
		// Checks that the client sets the content type on the caller's own headers object, not
		// only on the request it sends.
		assertEquals(MediaType.MULTIPART_FORM_DATA, headers.getContentType());
	}

	@Test
	void uploadFileWithPayloadHttpHeadersSendsFilesAndPayloadUnderSharedKey() throws Exception {
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth("token");

		ResponseDetails details = client.uploadFileWithPayloadHttpHeaders(files("item", "a.txt"), headers, URL,
				Map.of("item", "label"));

		server.verify();
		assertEquals(200, details.getResponseCode());
		assertEquals("ok", details.getBody());
		assertMultipartSent();
		assertEquals("Bearer token", sentHeaders.getFirst(HttpHeaders.AUTHORIZATION));
		// One file and one payload field are both sent under the key item, so two parts carry that
		// name.
		assertEquals(2, parts("item"));
		assertEquals(MediaType.MULTIPART_FORM_DATA, headers.getContentType());
	}

	@Test
	void uploadFileWithoutPayloadSendsOnlyClientCredentialsAndLeavesCallerMap() throws Exception {
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));
		// The mutable copy is compared with the original values at the end, proving the client
		// forwarded only clientId and clientSecret and left the caller's map unchanged.
		Map<String, String> h = new HashMap<>(Map.of("clientId", "id-1", "clientSecret", "s3", "other", "x"));

		ResponseDetails details = client.uploadFileWithoutPayload(files("doc", "a.txt"), h, URL);

		server.verify();
		assertEquals(200, details.getResponseCode());
		assertMultipartSent();
		assertEquals("id-1", sentHeaders.getFirst("clientId"));
		assertEquals("s3", sentHeaders.getFirst("clientSecret"));
		assertFalse(sentHeaders.containsKey("other"));
		assertEquals(1, parts("doc"));
		assertEquals(Map.of("clientId", "id-1", "clientSecret", "s3", "other", "x"), h);
	}

	@Test
	void uploadFileWithoutPayloadHttpHeadersSendsFilesWithCallerHeaders() throws Exception {
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));
		HttpHeaders headers = new HttpHeaders();
		headers.set("other", "x");

		ResponseDetails details = client.uploadFileWithoutPayloadHttpHeaders(files("doc", "a.txt", "b.txt"),
				headers, URL);

		server.verify();
		assertEquals("ok", details.getBody());
		assertMultipartSent();
		assertEquals("x", sentHeaders.getFirst("other"));
		assertEquals(2, parts("doc"));
		assertEquals(MediaType.MULTIPART_FORM_DATA, headers.getContentType());
	}

	@Test
	void uploadFileWritesMultipartWithoutCallerContentType() throws Exception {
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));
		Map<String, Resource> fileMap = new LinkedHashMap<>();
		fileMap.put("first", file("a.txt"));
		fileMap.put("second", file("b.txt"));

		ResponseDetails details = client.uploadFile(new HttpHeaders(), URL, fileMap);

		server.verify();
		assertEquals(200, details.getResponseCode());
		assertMultipartSent();
		assertEquals(1, parts("first"));
		assertEquals(1, parts("second"));
		assertTrue(sentBody.contains("filename=\"b.txt\""));
	}

	@Test
	void uploadsDoNotGrowTheTemplatesConverterList() throws Exception {
		// Recorded before any upload, so the check at the end catches converters added on each
		// call.
		int converters = restTemplate.getMessageConverters().size();
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));
		expectUpload(withSuccess("ok", MediaType.TEXT_PLAIN));

		client.uploadFile(new HttpHeaders(), URL, Map.of("doc", file("a.txt")));
		client.uploadFileWithoutPayloadHttpHeaders(files("doc", "a.txt"), new HttpHeaders(), URL);

		server.verify();
		assertEquals(converters, restTemplate.getMessageConverters().size());
	}

	@Test
	void nonSuccessStatusThrows() {
		// A 502 response reaches the template's default error handler, and the test expects the
		// resulting exception to propagate instead of being returned in ResponseDetails.
		expectUpload(withStatus(HttpStatus.BAD_GATEWAY));

		assertThrows(HttpServerErrorException.class,
				() -> client.uploadFileWithoutPayloadHttpHeaders(files("doc", "a.txt"), new HttpHeaders(), URL));
	}
}
