package com.ng.integrations.multipart.client;

import com.ng.integrations.commons.dto.ResponseDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * Example caller, kept out of the library's jar: uploads the given files under the key "files" with
 * one payload field, and prints the status code and body of the response.
 */
public class UploadExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: UploadExample <url> <file> [<file> ...]");
			System.exit(1);
		}
		ArrayList<Resource> files = new ArrayList<>();
		for (String path : Arrays.copyOfRange(args, 1, args.length)) {
			files.add(new FileSystemResource(path));
		}
		MultipartUploadClient client = new MultipartUploadClient(new RestTemplate());
		ResponseDetails details = client.uploadFileWithPayload(Map.of("files", files), new HttpHeaders(), args[0],
				Map.of("description", "uploaded by UploadExample"));
		System.out.println("status: " + details.getResponseCode());
		System.out.println(details.getBody());
	}
}
