/*
 * A RestTemplate over a pooled Apache HttpClient with timeouts, an optional default Content-Type
 * and Accept list, and a reduced set of message converters set to UTF-8. The getForObject
 * overloads turn a request object into query parameters. The postForObject overloads turn a body
 * that is not a MultiValueMap into form fields when the content type in force is form-urlencoded.
 * Both conversions go through getMultiValueMap, which uses the ObjectMapper taken from the Jackson
 * converter during construction, or a fresh one if there is none.
 */
package kr.branezo.web.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class RestClient extends RestTemplate {
	
	/**
	 * The default Content-Type. It also decides form conversion whenever a call gives no
	 * Content-Type of its own.
	 */
	private final MediaType contentType;
	/**
	 * Stays null when no Jackson converter is registered.
	 */
	private ObjectMapper objectMapper;
    
	public RestClient(int readTimeout) {
		// Uses a 10000 ms connect timeout, at most 100 pooled connections with 5 per host, and no
		// default Content-Type or Accept.
		this(10000, readTimeout, 100, 5, null, null);
	}
	
	public RestClient(int readTimeout, MediaType contentType, List<MediaType> acceptTypes) {
		this(10000, readTimeout, 100, 5, contentType, acceptTypes);
	}
	
	/**
	 * Timeouts are in milliseconds. maxConnTotal caps connections across all hosts and
	 * maxConnPerRoute caps them per host, so with 100 and 5 at most five requests to one host run
	 * at once.
	 */
	public RestClient(int connectTimeout, int readTimeout, int maxConnTotal, int maxConnPerRoute, MediaType contentType, List<MediaType> acceptTypes) {
		
		this.contentType = contentType;
		
 		HttpComponentsClientHttpRequestFactory factory 	= new HttpComponentsClientHttpRequestFactory();
 		factory.setConnectTimeout(connectTimeout);
 		factory.setReadTimeout(readTimeout);
 		
 		HttpClient httpClient = HttpClientBuilder.create()
                .setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute)
                .build();
    		
 		factory.setHttpClient(httpClient);
		
 		setRequestFactory(factory);
 		 		
        // The interceptor is only added when one of the two is set. With both null, requests keep
        // RestTemplate's own headers.
        if (contentType != null || acceptTypes != null) {
        	getInterceptors().add(new ClientHttpRequestInterceptor() {
     			@Override
 				public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
 					HttpHeaders headers = request.getHeaders();
 					// A Content-Type already on the request, such as one passed to a postForObject
 					// overload, is kept. The client default only fills the gap.
 					if (headers.getContentType() == null && contentType != null) {
 						headers.setContentType(contentType);
 					}
 					
 					// RestTemplate has already filled Accept from its converters, so the client's
 					// acceptTypes replace it.
 					if (acceptTypes != null) {
 						headers.setAccept(acceptTypes);
 					}
 					return execution.execute(request, body);
 				}
     		});
        }
 		
		// An iterator is used so converters can be removed while walking the list.
		Iterator<HttpMessageConverter<?>> iterator = getMessageConverters().iterator();
 		while (iterator.hasNext()) {
 			HttpMessageConverter<?> converter = iterator.next();
 			
 			if (converter instanceof StringHttpMessageConverter) {
 				StringHttpMessageConverter cv = (StringHttpMessageConverter) converter;
 				cv.setDefaultCharset(Charset.forName("UTF-8"));
 			}
 			else if (converter instanceof MappingJackson2HttpMessageConverter) {
 				MappingJackson2HttpMessageConverter cv = (MappingJackson2HttpMessageConverter) converter;
 				List<MediaType> sm = new ArrayList<MediaType>();
 				sm.addAll(converter.getSupportedMediaTypes());
 				// Adds text/json and text/html so JSON bodies from servers that label them that
 				// way can still be read into objects.
 				sm.addAll(Lists.newArrayList(MediaType.parseMediaType("text/json"), MediaType.TEXT_HTML));
 				cv.setSupportedMediaTypes(sm);
 				// This mapper is later used to flatten request objects into query or form fields.
 				objectMapper = cv.getObjectMapper();
 			}
 			else if (converter instanceof GsonHttpMessageConverter) {
 				GsonHttpMessageConverter cv = (GsonHttpMessageConverter) converter;
 				List<MediaType> sm = new ArrayList<MediaType>();
 				sm.addAll(converter.getSupportedMediaTypes());
 				sm.addAll(Lists.newArrayList(MediaType.parseMediaType("text/json"), MediaType.TEXT_HTML));
 				cv.setSupportedMediaTypes(sm);
 			}
 			else if (converter instanceof AllEncompassingFormHttpMessageConverter) {
 				AllEncompassingFormHttpMessageConverter cv = (AllEncompassingFormHttpMessageConverter) converter;
 				cv.setCharset(Charset.forName("UTF-8"));
 				cv.setMultipartCharset(Charset.forName("UTF-8"));
 			}
 			else {
 				// Only String, Jackson, Gson and form converters stay. Other defaults, such as the
 				// byte-array and resource converters, are dropped, so bodies must map to text,
 				// JSON or form data.
 				iterator.remove();
 			}
 		}
 	}

 	/**
 	 * Replaces the UTF-8 set in the constructor on each remaining converter. The form converter
 	 * gets it for both plain and multipart forms.
 	 */
 	public void setDefaultCharset(Charset defaultCharset) {
 		Iterator<HttpMessageConverter<?>> iterator = getMessageConverters().iterator();
 		while (iterator.hasNext()) {
			HttpMessageConverter<?> converter = iterator.next();
			
 			if (converter instanceof StringHttpMessageConverter) {
 				StringHttpMessageConverter cv = (StringHttpMessageConverter) converter;
 				cv.setDefaultCharset(defaultCharset);
 			}
 			else if (converter instanceof MappingJackson2HttpMessageConverter) {
 				MappingJackson2HttpMessageConverter cv = (MappingJackson2HttpMessageConverter) converter;
 				cv.setDefaultCharset(defaultCharset);
 			}
 			else if (converter instanceof GsonHttpMessageConverter) {
 				GsonHttpMessageConverter cv = (GsonHttpMessageConverter) converter;
 				cv.setDefaultCharset(defaultCharset);
 			}
 			else if (converter instanceof AllEncompassingFormHttpMessageConverter) {
 				AllEncompassingFormHttpMessageConverter cv = (AllEncompassingFormHttpMessageConverter) converter;
 				cv.setCharset(defaultCharset);
 				cv.setMultipartCharset(defaultCharset);
 			}
 		}
	}

    public <T> T getForObject(URI uri, Object request, Class<T> responseType) {
        // A null request fails here with IllegalArgumentException before any URI is built.
        Assert.notNull(request, "Parameter must not be null");
        
        // The request object becomes query parameters, one value per property, added to any query
        // already in uri.
        URI paramUri 					= getQueryUri(uri, request);
        return getForObject(paramUri, responseType);
    }

    /**
     * Uses exchange because the plain getForObject cannot carry headers. Only the response body is
     * returned.
     */
    public <T> T getForObject(URI uri, HttpHeaders headers, Object request, Class<T> responseType) {
    	Assert.notNull(headers, "Headers must not be null");
    	Assert.notNull(request, "Parameter must not be null");
    	
        URI paramUri 					= getQueryUri(uri, request);
        HttpEntity<Void> entity 		= new HttpEntity<Void>(headers);
        ResponseEntity<T> response 		= exchange(paramUri, HttpMethod.GET, entity, responseType);
        return response.getBody();
    }

    /**
     * Same as the Class version, but takes a type reference for generic bodies such as a list of
     * beans.
     */
    public <T> T getForObject(URI uri, HttpHeaders headers, Object request, ParameterizedTypeReference<T> responseType) {
    	Assert.notNull(headers, "Headers must not be null");
    	Assert.notNull(request, "Parameter must not be null");
    	
        URI paramUri 					= getQueryUri(uri, request);
        HttpEntity<Void> entity 		= new HttpEntity<Void>(headers);
        ResponseEntity<T> response 		= exchange(paramUri, HttpMethod.GET, entity, responseType);
        return response.getBody();
    }
    
    /**
     * Form conversion here depends only on the client's default Content-Type, since no headers are
     * passed. A plain object is flattened to a MultiValueMap so the form converter can write it. A
     * ready MultiValueMap is sent as given.
     */
    @Override
    public <T> T postForObject(String url, Object request, Class<T> responseType, Object... uriVariables) throws RestClientException {
    	Assert.notNull(request, "Parameter must not be null");
    	
    	Object reqObj = request;
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
    	return super.postForObject(url, reqObj, responseType, uriVariables);
    }
    
    @Override
    public <T> T postForObject(String url, Object request, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
		Assert.notNull(request, "Parameter must not be null");
		
    	Object reqObj = request;
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
    	return super.postForObject(url, reqObj, responseType, uriVariables);
    }
    
    @Override
    public <T> T postForObject(URI url, Object request, Class<T> responseType) throws RestClientException {
    	Assert.notNull(request, "Parameter must not be null");
    	
    	Object reqObj = request;
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
    	return super.postForObject(url, reqObj, responseType);
    }
    
    /**
     * Builds headers that carry only this Content-Type. It then wins over the client default both
     * for the header and for the form decision.
     */
    public <T> T postForObject(URI uri, MediaType contentType, Object request, Class<T> responseType) {
		Assert.notNull(contentType, "Content-Type must not be null");
    	
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(contentType);
		return postForObject(uri, headers, request, responseType);
    }

	/**
	 * URL variables fill the URI template through RestTemplate's usual expansion.
	 */
	public <T> T postForObject(String url, MediaType contentType, Object request, Class<T> responseType, Map<String, ?> urlVariables) {
		Assert.notNull(contentType, "Content-Type must not be null");
    	
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(contentType);
		return postForObject(url, headers, request, responseType, urlVariables);
    }

	public <T> T postForObject(String url, MediaType contentType, Object request, Class<T> responseType, Object... urlVariables) {
		Assert.notNull(contentType, "Content-Type must not be null");
    	
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(contentType);
		return postForObject(url, headers, request, responseType, urlVariables);
    }

    public <T> T postForObject(URI uri, HttpHeaders headers, Object request, Class<T> responseType) {
    	Assert.notNull(headers, "Headers must not be null");
    	Assert.notNull(request, "Parameter must not be null");
    	
    	Object reqObj = request;
    	// The call's own Content-Type is used, or the client default if the call has none. For
    	// example, a JSON client default with a form-urlencoded header still gets its object
    	// flattened into form fields.
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(headers.getContentType() != null ? headers.getContentType() : contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
        HttpEntity<?> entity 			= new HttpEntity<Object>(reqObj, headers);
        ResponseEntity<T> response		= postForEntity(uri, entity, responseType);
        return response.getBody();
    }

    public <T> T postForObject(String url, HttpHeaders headers, Object request, Class<T> responseType, Map<String, ?> urlVariables) {
    	Assert.notNull(headers, "Headers must not be null");
    	Assert.notNull(request, "Parameter must not be null");
    	
    	Object reqObj = request;
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(headers.getContentType() != null ? headers.getContentType() : contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
        HttpEntity<?> entity 			= new HttpEntity<Object>(reqObj, headers);
        ResponseEntity<T> response		= postForEntity(url, entity, responseType, urlVariables);
        return response.getBody();
    }
    
    public <T> T postForObject(String url, HttpHeaders headers, Object request, Class<T> responseType, Object... urlVariables) {
    	Assert.notNull(headers, "Headers must not be null");
    	Assert.notNull(request, "Parameter must not be null");
    	
    	Object reqObj = request;
    	if (MediaType.APPLICATION_FORM_URLENCODED.equals(headers.getContentType() != null ? headers.getContentType() : contentType) && !(request instanceof MultiValueMap)) {
    		reqObj = getMultiValueMap(request);
    	}
        HttpEntity<?> entity 			= new HttpEntity<Object>(reqObj, headers);
        ResponseEntity<T> response		= postForEntity(url, entity, responseType, urlVariables);
        return response.getBody();
    }

	/**
	 * Without a Jackson converter, each call gets a new default ObjectMapper, which is not cached
	 * or shared.
	 */
	public ObjectMapper getObjectMapper() {
		return objectMapper != null ? objectMapper : new ObjectMapper();
	}
	
	/**
	 * Adds the request object's properties to uri's query, each name and value percent-encoded in
	 * full ('+' too), and keeps uri's own, already encoded parts as they are.
	 */
	private URI getQueryUri(URI uri, Object request) {
		// toASCIIString keeps uri's existing percent-encoding, and build(true) tells the builder
		// everything is already encoded, so nothing is encoded twice. For example, name q with
		// value "a b&c" is added as q=a%20b%26c.
		UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(uri.toASCIIString());
		getMultiValueMap(request).forEach((name, values) -> values.forEach(value ->
				builder.queryParam(UriUtils.encode(name, StandardCharsets.UTF_8), UriUtils.encode(value, StandardCharsets.UTF_8))));
		return builder.build(true).toUri();
	}

	/**
	 * Jackson turns the object into a map of property name to text, with one value per name, in
	 * the map's order. Numbers and booleans become text. A nested object or array cannot become a
	 * single string, so convertValue throws IllegalArgumentException.
	 */
	public MultiValueMap<String, String> getMultiValueMap(Object request) {

		ObjectMapper mapper = getObjectMapper();
    	Map<String, String> map = mapper.convertValue(request, new TypeReference<Map<String, String>>(){});
    	MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();
    	multiValueMap.setAll(map);
		return multiValueMap;
	}
}
