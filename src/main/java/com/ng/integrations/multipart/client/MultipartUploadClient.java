package com.ng.integrations.multipart.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ng.integrations.commons.dto.ResponseDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Posts multipart/form-data requests through one shared RestTemplate and returns the raw response
 * body and numeric status code in a ResponseDetails.
 */
public class MultipartUploadClient {
	private static final Logger log = LoggerFactory.getLogger(MultipartUploadClient.class);

	private RestTemplate restTemplate;

	public MultipartUploadClient(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
		// Message converters are added once here rather than on every call, so the shared list
		// neither grows with each upload nor changes while another request reads it.
		final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
		// Restricted to application/octet-stream, so this Jackson converter is offered only that
		// media type. Being appended, it is consulted after every converter already registered on
		// the template.
		converter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
		restTemplate.getMessageConverters().add(converter);
		restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
	}

	/**
	 * uploads files as well as string payloads as multi-part and retrieves the
	 * upload status response details as a <ResponseDetails>
	 */
	/*
	 * can be used when method key value pairs are same value can be obtained as
	 * array. for example if there are multiple files given as part of fileMap
	 * with property name as the key can be same for multiple values. payload
	 * can be just be string.
	 */
	public ResponseDetails uploadFileWithPayload(Map<String, ArrayList<Resource>> files_map,
		 HttpHeaders h, String url, Map<String, String> payload_map) throws JsonProcessingException {
		log.debug("inside uploadFilewithPayloads");
		ResponseDetails dto = new ResponseDetails();
		// 1. Create MultiValueMap request body
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		// Parts keep insertion order, so all files come before any payload strings. A key present
		// in both maps yields several parts under that name. A null list for a key throws
		// NullPointerException, and empty maps send a body with no parts.
		for (String key : files_map.keySet()) {
			ArrayList<Resource> files = files_map.get(key);
			for (Resource f : files) {
				map.add(key, f);
			}
		}

		for (String key : payload_map.keySet()) {
			String payload = payload_map.get(key);
			map.add(key, payload);

		}

		log.debug("h.get(\"clientId\") = " + h.get("clientId"));
		// This changes the caller's HttpHeaders object, so the multipart content type stays set on
		// it after the call returns.
		h.setContentType(MediaType.MULTIPART_FORM_DATA);
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map,  h);

		// 3. POST the request to upload the file(s)
		ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);
		// Under the default error handler, a non-2xx status throws from postForEntity, so reaching
		// here usually means success. The body is null when the response has none.
		String responseBody = responseEntity.getBody();
		dto.setBody(responseBody);
		dto.setResponseCode(responseEntity.getStatusCodeValue());
		return dto;
	}

	/**
	 * Sends the same request as uploadFileWithPayload but without the debug line. The caller's
	 * headers carry everything except the content type, which is forced to multipart/form-data on
	 * that same object.
	 */
	public ResponseDetails uploadFileWithPayloadHttpHeaders(Map<String, ArrayList<Resource>> files_map,
			 HttpHeaders headers, String url,  Map<String, String> payload_map) throws JsonProcessingException {
		log.debug("inside uploadFileWithPayloadHttpHeaders");
		ResponseDetails dto = new ResponseDetails();
		// 1. Create MultiValueMap request body
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		for (String key : files_map.keySet()) {
			ArrayList<Resource> files = files_map.get(key);
			for (Resource f : files) {
				map.add(key, f);
			}
		}

		for (String key : payload_map.keySet()) {
			String payload = payload_map.get(key);
			map.add(key, payload);

		}

		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map,  headers);

		// 3. POST the request to upload the file(s)
		ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);
		String responseBody = responseEntity.getBody();
		dto.setBody(responseBody);
		dto.setResponseCode(responseEntity.getStatusCodeValue());
		return dto;
	}



/**
  * Upload file METHOD without payload.uploads only the files as multi-part and
  * retrieves the upload status response details as a <ResponseDetails>
  */

	/*
* can be used when method key value pairs are same value can be obtained as array.
* for example if there are multiple files given as part of fileMap with property name
* as the key can be same for multiple values.
* */
public ResponseDetails uploadFileWithoutPayload(Map<String, ArrayList<Resource>> files_map, Map<String, String> h, String url)
		throws JsonProcessingException {
	log.debug("inside uploadFilewithoutPayloads");
	ResponseDetails dto = new ResponseDetails();
	// 1. Create MultiValueMap request body
	MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
	for (String key : files_map.keySet()) {
		ArrayList<Resource> files = files_map.get(key);
		for (Resource f : files) {
			map.add(key, f);
		}
	}

	// Fresh headers are built here, so the caller's map is never modified, unlike in the
	// HttpHeaders variants.
	HttpHeaders headers = new HttpHeaders();
	// 2. Send it as multipart request
	headers.setContentType(MediaType.MULTIPART_FORM_DATA);

// Only these two entries of h are sent. A missing entry is passed on as null.
headers.set("clientId",h.get("clientId"));
headers.set("clientSecret",h.get("clientSecret"));

	// only header names are logged, values may hold credentials
	log.info("headers multi: " + headers.keySet());
	HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);

	// 4. POST the request to upload the file(s)
	ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);
	String responseBody = responseEntity.getBody();
	dto.setBody(responseBody);
	dto.setResponseCode(responseEntity.getStatusCodeValue());
	return dto;
}

	/**
	 * Upload file METHOD without payload.uploads only the files as multi-part and
	 * retrieves the upload status response details as a <ResponseDetails>
	 */
	public ResponseDetails uploadFileWithoutPayloadHttpHeaders(Map<String, ArrayList<Resource>> files_map, HttpHeaders headers, String url)
			throws JsonProcessingException {
		log.debug("inside uploadFilewithoutPayloads");
		ResponseDetails dto = new ResponseDetails();
		// 1. Create MultiValueMap request body
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		for (String key : files_map.keySet()) {
			ArrayList<Resource> files = files_map.get(key);
			for (Resource f : files) {
				map.add(key, f);
			}
		}

		// 2. Send it as multipart request
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);

		// only header names are logged, values may hold credentials
		log.info("headers multi: " + headers.keySet());
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);

		// 4. POST the request to upload the file(s)
		ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);
		String responseBody = responseEntity.getBody();
		dto.setBody(responseBody);
		dto.setResponseCode(responseEntity.getStatusCodeValue());
		return dto;
	}

	/**
	 * Sends one part per key. Unlike the other methods, this leaves the content type to the
	 * caller's headers. Without one, Spring's form converter writes multipart because the values
	 * are resources rather than strings.
	 */
	public ResponseDetails uploadFile(HttpHeaders h, String url, Map<String, Resource> file_map)
			throws JsonProcessingException {
		log.debug("inside uploadFile");
		ResponseDetails dto = new ResponseDetails();
		// 1. Create MultiValueMap request body
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		for (String key : file_map.keySet()) {
			Resource file = file_map.get(key);
			map.add(key, file);
		}
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, h);

		// 3. POST the request to upload the file(s)
		ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);
		String responseBody = responseEntity.getBody();
		dto.setBody(responseBody);
		dto.setResponseCode(responseEntity.getStatusCodeValue());
		return dto;
	}
}
