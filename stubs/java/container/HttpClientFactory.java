// Stand-in for the container's HTTP client factories (IHttpClientFactory, IPredixCloudHttpClientFactory):
// Apache HttpClient does the requests. The cloud factory refuses while the device is not enrolled.
package container;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

public class HttpClientFactory implements IHttpClientFactory, IPredixCloudHttpClientFactory {
    private static final Logger _logger = LoggerFactory.getLogger(HttpClientFactory.class);
    private final IClientIdentity identity;

    public HttpClientFactory(IClientIdentity identity) {
        this.identity = identity;
    }

    @Override
    public IHttpClient createHttpClient() {
        return new Client();
    }

    @Override
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
        if (!identity.isEnrolled()) {
            throw new ConfigurationException(null, "the device is not enrolled");
        }
        return new Client();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        try {
            ((Client) client).http.close();
        } catch (IOException e) {
            _logger.warn("closing an HTTP client", e);
        }
    }

    static class Client implements IHttpClient {
        final CloseableHttpClient http = HttpClients.createDefault();

        @Override
        public HttpResponseWrapper post(URI uri, HttpEntity entity) {
            HttpPost request = new HttpPost(uri);
            request.setEntity(entity);
            return sendRequest(request);
        }

        /** The response, or null when the request could not be sent. */
        @Override
        public HttpResponseWrapper sendRequest(HttpUriRequest request) {
            try {
                HttpResponse response = http.execute(request);
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase(), body);
            } catch (IOException e) {
                _logger.error("HTTP request to " + request.getURI() + " failed", e);
                return null;
            }
        }
    }
}
