/*
 * Wraps the injected RestTemplate for outbound HTTP calls: form and JSON POSTs, DELETE and GET
 * with a JSON body, and a download streamed into a local file. Each call builds its own headers,
 * wraps the payload in an HttpEntity, and returns the response body as a String, or the written
 * File for downloads. The methods that take a token add a Bearer Authorization header, and the
 * DELETE and GET variants echo url, params and body to standard error.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class RestTemplateService {
    /**
     * Supplied by the Spring context; every method here shares this one client.
     */
    @Autowired
    private RestTemplate client;

    public String postWithForm(String url, Map<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // The form converter writes only multi-value maps, so the fields are copied into one.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Each map entry becomes one single-value form field under the same key, in the iteration
        // order of the map that was passed in.
        params.forEach(form::add);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
        // The body is read as a String whatever its content type, and a response with no body
        // gives null.
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    public String postWithJson(String url, String token,Map<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null token leaves out the header. Otherwise the token is sent after "Bearer ", so
        // token abc gives Bearer abc.
        if (null != token) {
            headers.set("Authorization", "Bearer " + token);
        }

        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    /**
     * Same as the Map overload but takes a fastjson JSONObject, which the client's JSON converter
     * writes as the request body.
     */
    public String postWithJson(String url, String token,JSONObject params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (null != token) {
            headers.set("Authorization", "Bearer " + token);
        }

        HttpEntity<JSONObject> requestEntity = new HttpEntity<JSONObject>(params, headers);
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    /**
     * Sends the list as a JSON array body, with no Authorization header.
     */
    public String postWithJsonArray(String url,List<Map<String, Object>> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<Map<String, Object>>> requestEntity = new HttpEntity<List<Map<String, Object>>>(params, headers);
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    public String postWithJsonArray(String url,JSONArray params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<JSONArray> requestEntity = new HttpEntity<JSONArray>(params, headers);
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    /**
     * Token-free form of postWithJson; calling the token overload with a null token sends the same
     * request.
     */
    public String postWithJson(String url,Map<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
        ResponseEntity<String> response = client.postForEntity(url,requestEntity,String.class);

        return response.getBody();
    }

    public String deleteWithJson(String url, String token,Map<String, Object> params) {
        System.err.println(url);
        System.err.println(params);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (null != token) {
            headers.set("Authorization", "Bearer " + token);
        }

        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
        // exchange is used because the RestTemplate delete helpers take no request body, and here
        // params travel as a JSON body.
        ResponseEntity<String> response = client.exchange(url, HttpMethod.DELETE, requestEntity, String.class);

        String body = response.getBody();

        System.err.println(body);

        return body;
    }
    /**
     * The params travel as a JSON request body, not as query parameters, and the url is used
     * exactly as given.
     */
    public String get(String url, String token,Map<String, Object> params) {
        System.err.println(url);
        System.err.println(params);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (null != token) {
            headers.set("Authorization", "Bearer " + token);
        }

        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
        ResponseEntity<String> response = client.exchange(url, HttpMethod.GET, requestEntity, String.class);

        String body = response.getBody();

        System.err.println(body);

        return body;
    }

    public File downloadFile(String url, String fileLocalPath) {
        // A null request callback sends a plain GET. The extractor lambda runs while the response
        // is open and copies its stream into the file.
        return client.execute(url, HttpMethod.GET, null, clientHttpResponse -> {

            File ret = new File(fileLocalPath);

            // FileOutputStream creates the file at fileLocalPath or truncates an existing one, and
            // try-with-resources closes it even if the copy fails.
            try (FileOutputStream out = new FileOutputStream(ret)) {
                StreamUtils.copy(clientHttpResponse.getBody(), out);
            }
            return ret;
        });
    }

}
