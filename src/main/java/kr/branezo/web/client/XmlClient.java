/*
 * Builds a RestTemplate for XML services on top of a pooled Apache HttpClient with the given
 * connect and read timeouts and pool limits. When a content type or accept list is given, an
 * interceptor writes those headers onto every outgoing request. The constructor then trims
 * Spring's default converter list down to the string, Jackson XML, JAXB and form converters, sets
 * them to UTF-8, and lets the two XML converters also read text/xml and text/html bodies.
 * setDefaultCharset can later switch the charset on whichever of those converters remain.
 */
package kr.branezo.web.client;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Spring RestTemplate for XML APIs
 * 
 */
public class XmlClient extends RestTemplate {

    /**
     * Delegates with a 10000 ms connect timeout, a pool of 100 connections with 5 per host, and no
     * header overrides.
     */
    public XmlClient(int readTimeout) {
        this(10000, readTimeout, 100, 5, null, null);
    }

    public XmlClient(int readTimeout, MediaType contentType,
        List<MediaType> acceptTypes) {
        // Same defaults as the one-argument constructor, but the given content type and accept
        // list are forced onto every request.
        this(10000, readTimeout, 100, 5, contentType, acceptTypes);
    }

    /**
     * 
     * @param connectTimeout
     *            ms
     * @param readTimeout
     *            ms
     * @param maxConnTotal
     *            max total connections count
     * @param maxConnPerRoute
     *            max connections count for specific host
     * @param contentType
     *            support null
     * @param acceptTypes
     *            support null
     */
    public XmlClient(int connectTimeout, int readTimeout, int maxConnTotal,
        int maxConnPerRoute, final MediaType contentType,
        final List<MediaType> acceptTypes) {
        // The request factory owns both timeouts, and the HttpClient set on it below supplies the
        // connection pool.
        HttpComponentsClientHttpRequestFactory fc =
            new HttpComponentsClientHttpRequestFactory();
        fc.setConnectTimeout(connectTimeout);
        fc.setReadTimeout(readTimeout);

        // maxConnTotal caps the whole pool and maxConnPerRoute caps each host, so with the
        // defaults (100, 5) at most 5 requests to one host run at the same time.
        HttpClient httpClient =
            HttpClientBuilder.create().setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute).build();
        fc.setHttpClient(httpClient);
        this.setRequestFactory(fc);

        // The interceptor is registered only if at least one override is non-null; with both null,
        // requests keep the headers RestTemplate derives itself.
        if (contentType != null || acceptTypes != null) {
            this.getInterceptors().add(new ClientHttpRequestInterceptor() {
                @Override
                public ClientHttpResponse intercept(HttpRequest request,
                    byte[] body, ClientHttpRequestExecution execution)
                    throws IOException {
                    HttpHeaders headers = request.getHeaders();

                    if (contentType != null) {
                        // Replaces the Content-Type the body converter chose, so every request
                        // body is labelled with this type whatever it holds.
                        headers.setContentType(contentType);
                    }
                    
                    if(acceptTypes != null){
                        // Replaces the Accept list RestTemplate builds from the expected response
                        // type.
                        headers.setAccept(acceptTypes);
                    }

                    return execution.execute(request, body);
                }
            });
        }

        // An explicit Iterator is used so iterator.remove() can drop entries from the live
        // converter list while walking it.
        Iterator<HttpMessageConverter<?>> iterator =
            this.getMessageConverters().iterator();
        HttpMessageConverter<?> converter;

        // Each branch for a converter to keep ends in continue; any converter that matches no
        // branch falls through to the removal at the end of the loop, so only instances of these
        // four types survive.
        while (iterator.hasNext()) {
            converter = iterator.next();

            if (converter instanceof StringHttpMessageConverter) {
                StringHttpMessageConverter cv =
                    (StringHttpMessageConverter) converter;
                // Strings are read and written as UTF-8 instead of the converter's own default
                // charset.
                cv.setDefaultCharset(Charset.forName("UTF-8"));
                continue;
            }
            else if (converter instanceof MappingJackson2XmlHttpMessageConverter) {
                // text/xml, text/html을 추가로 지원할 수 있도록 media type 설정
                MappingJackson2XmlHttpMessageConverter cv =
                    (MappingJackson2XmlHttpMessageConverter) converter;
                // Copies the converter's current types and appends text/xml and text/html, so a
                // converter with two supported types ends up with four, and XML served under an
                // HTML content type can still be parsed.
                List<MediaType> sm = new ArrayList<MediaType>();
                sm.addAll(converter.getSupportedMediaTypes());
                sm.addAll(Lists.newArrayList(MediaType.parseMediaType("text/xml"),
                		MediaType.TEXT_HTML));
                cv.setSupportedMediaTypes(sm);
                continue;
            }
            else if (converter instanceof Jaxb2RootElementHttpMessageConverter) {
                // text/xml, text/html을 추가로 지원할 수 있도록 media type 설정
                Jaxb2RootElementHttpMessageConverter cv = (Jaxb2RootElementHttpMessageConverter) converter;
                // Same widening as for the Jackson XML converter, applied to the JAXB converter.
                List<MediaType> sm = new ArrayList<MediaType>();
                sm.addAll(converter.getSupportedMediaTypes());
                sm.addAll(Lists.newArrayList(MediaType.parseMediaType("text/xml"),
                		MediaType.TEXT_HTML));
                cv.setSupportedMediaTypes(sm);
                continue;
            }
            else if (converter instanceof AllEncompassingFormHttpMessageConverter) {
                AllEncompassingFormHttpMessageConverter cv =
                    (AllEncompassingFormHttpMessageConverter) converter;
                // The first charset covers form field encoding and the second covers multipart
                // part headers.
                cv.setCharset(Charset.forName("UTF-8"));
                cv.setMultipartCharset(Charset.forName("UTF-8"));
                continue;
            }
            
            // 그 외의 컨버터는 제거함
            iterator.remove();
        }
    }

    /**
     * Applies one charset to the kept converter types without removing anything; the form
     * converter gets it as both its form and multipart charset.
     */
    public void setDefaultCharset(Charset defaultCharset) {
        Iterator<HttpMessageConverter<?>> iterator =
            this.getMessageConverters().iterator();
        HttpMessageConverter<?> converter;

        while (iterator.hasNext()) {
            converter = iterator.next();

            if (converter instanceof StringHttpMessageConverter) {
                StringHttpMessageConverter cv =
                    (StringHttpMessageConverter) converter;
                cv.setDefaultCharset(defaultCharset);
            }
            else if (converter instanceof MappingJackson2XmlHttpMessageConverter) {
                MappingJackson2XmlHttpMessageConverter cv =
                    (MappingJackson2XmlHttpMessageConverter) converter;
                cv.setDefaultCharset(defaultCharset);
            }
            else if (converter instanceof Jaxb2RootElementHttpMessageConverter) {
                Jaxb2RootElementHttpMessageConverter cv =
                    (Jaxb2RootElementHttpMessageConverter) converter;
                cv.setDefaultCharset(defaultCharset);
            }
            else if (converter instanceof AllEncompassingFormHttpMessageConverter) {
                AllEncompassingFormHttpMessageConverter cv =
                    (AllEncompassingFormHttpMessageConverter) converter;
                cv.setCharset(defaultCharset);
                cv.setMultipartCharset(defaultCharset);
            }
        }
    }
}
