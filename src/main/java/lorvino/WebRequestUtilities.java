/*
 * Wraps HttpClient GET and POST calls in three layers: the raw response, the body as text, and the
 * body mapped into an object of a given class. Each text method builds on a response method. Each
 * JSON method builds on a text method, parses the body as a JSONObject and hands it to a
 * Marshaller created for the requested class. Most failures are logged or printed and come back as
 * null rather than being thrown, but the POST text path returns an empty string instead. The
 * caller owns the DefaultHttpClient, and GET calls set its cookie policy, which stays in place for
 * later requests on that client.
 */
package lorvino;

import com.twolattes.json.Marshaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.UrlEncodedFormEntity;
import org.apache.http.conn.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequestUtilities {

    private static SchemeRegistry supportedSchemes;
    private static HttpParams defaultParameters = null;

    /**
     * Reads the whole body line by line, putting "\n" after each line, so "a\r\nb" comes back as
     * "a\nb\n". A read error is printed, and the text read so far is returned. A null response
     * throws inside the try, which is caught, and the result is "".
     */
    private static String getTextFromResponse(HttpResponse response) {
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            
        }
        finally{
                try {
                    // The content stream is closed here even if reading failed, so the
                    // connection's entity is consumed either way.
                    response.getEntity().getContent().close();
                } catch (Exception ex) {
                    System.out.println(ex);
                    ex.printStackTrace();
                }
        }
        return sb.toString();
    }

    public static HttpResponse MakeHttpGetRequest(DefaultHttpClient httpClient, String url) throws MalformedURLException {
        return MakeHttpGetRequest(httpClient, url, null);
    }
    
    /**
     * Returns null when execution throws one of the caught checked exceptions, so callers must
     * check the result before touching its entity.
     */
    public static HttpResponse MakeHttpGetRequest(DefaultHttpClient httpClient, String strURL, CookieStore cookieStore) throws MalformedURLException {
        HttpResponse response = null;
        try {
            // This is set on the shared client's parameters on every call, so it also applies to
            // any later POST made with the same client.
            httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
            HttpGet httpget = new HttpGet(strURL);

            response = httpClient.execute(httpget);

        } catch (HttpException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
         
        return response;
    }



    public static String MakeHttpGetRequestTextOnly(DefaultHttpClient httpClient, String url) {
        return MakeHttpGetRequestTextOnly(httpClient, url, null);
    }

    /**
     * Returns null if the request fails or the stream setup throws IOException or
     * IllegalStateException.
     * Otherwise it returns the body with each line followed by "\n", or "" for an empty body.
     */
    public static String MakeHttpGetRequestTextOnly(DefaultHttpClient httpClient, String url, CookieStore cookieStore) {
        String responseText = null;
        HttpResponse webResponse = null;
        BufferedReader in = null;
        
        try {
            // A null response is the only sign that the request failed, because the exceptions
            // were already logged by the method called here.
            webResponse = MakeHttpGetRequest(httpClient, url, cookieStore);
            if (webResponse == null) {
                return null;
            }
            in = new BufferedReader(new InputStreamReader(webResponse.getEntity().getContent()));            
            StringBuffer sb = new StringBuffer();
            // Errors while reading are only printed, so a body cut off partway still reaches the
            // caller as partial text rather than null.
            try {
                String line = null;
                while ((line = in.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally{
                try {
                    // The entity stream is closed before the reader in the outer finally, and any
                    // error from this close is ignored.
                    webResponse.getEntity().getContent().close();
                } catch (Exception ex) {
                }
            }

            responseText = sb.toString();
        } catch (IOException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            try {
                if (in != null) {
                    in.close();
                }
                       } catch (IOException ex) {
                           Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);                
                       }
        }
        
        return responseText;
    }

    public static HttpResponse MakeHttpPostRequest(DefaultHttpClient httpClient, String url, HashMap<String, String> postFields) {
        return MakeHttpPostRequest(httpClient, url, postFields, null);
    }

    /**
     * A null postFields map throws NullPointerException at the array sizing, and it is not caught
     * because only the listed checked exceptions are handled.
     */
    public static HttpResponse MakeHttpPostRequest(DefaultHttpClient httpClient, String strURL, HashMap<String, String> postFields, CookieStore cookieStore) {
        HttpResponse response = null;
        try {
            HttpPost httpost = new HttpPost(strURL);
            // The array is sized to the map, so two entries give two pairs. They follow HashMap
            // iteration order, so the order of fields in the body is not fixed.
            NameValuePair nvps[] = new NameValuePair[postFields.size()];
            int nvpsIndex = 0;
            for (Map.Entry<String, String> me : postFields.entrySet()) {
                nvps[nvpsIndex++] = new BasicNameValuePair(me.getKey(), me.getValue());
            }
            // Keys and values are form-encoded as UTF-8 into the request body.
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
             response = httpClient.execute(httpost);
        } catch (HttpException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return response;
    }

    public static String MakeHttpPostRequestTextOnly(DefaultHttpClient httpClient, String url, HashMap<String, String> postFields) {
        return MakeHttpPostRequestTextOnly(httpClient, url, postFields, null);
    }

    /**
     * Unlike the GET text variant, a failed request does not return null here: the null response
     * goes to getTextFromResponse, which returns "".
     */
    public static String MakeHttpPostRequestTextOnly(DefaultHttpClient httpClient, String url, HashMap<String, String> postFields, CookieStore cookieStore) {
        HttpResponse webResponse = MakeHttpPostRequest(httpClient, url, postFields, cookieStore);
        return getTextFromResponse(webResponse);
    }

    public static Object MakeJsonGetRequest(DefaultHttpClient httpClient, String url, Class responseObjectType) {
        return MakeJsonGetRequest(httpClient, url, responseObjectType, null);
    }

    /**
     * Returns null if the request fails. The body must be a top-level JSON object. An array or
     * non-JSON text throws JSONException, which is logged, and null is returned.
     */
    public static Object MakeJsonGetRequest(DefaultHttpClient httpClient, String url, Class responseObjectType, CookieStore cookieStore) {
        Object obj = null;
        try {
            String responseText = MakeHttpGetRequestTextOnly(httpClient, url, cookieStore);
            if (responseText == null) {
                return null;
            }
            // The Marshaller is only created once there is text to parse. Exceptions other than
            // JSONException, such as mapping errors raised by the Marshaller, are not caught and
            // reach the caller.
            Marshaller m = Marshaller.create(responseObjectType);
            obj = m.unmarshall(new JSONObject(responseText));

        } catch (JSONException ex) {
            Logger.getLogger(WebRequestUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return obj;
    }

    public static Object MakeJsonPostRequest(DefaultHttpClient httpClient, String url, HashMap<String, String> postFields, Class responseObjectType) {
        return MakeJsonPostRequest(httpClient, url, postFields, responseObjectType, null);
    }

    public static Object MakeJsonPostRequest(DefaultHttpClient httpClient, String url, HashMap<String, String> postFields, Class responseObjectType, CookieStore cookieStore) {
        // A failed POST gives "" here, not null, so there is no early return. The empty text then
        // fails JSONObject parsing below.
        String responseText = MakeHttpPostRequestTextOnly(httpClient, url, postFields, cookieStore);
        Marshaller m = Marshaller.create(responseObjectType);
        Object obj = null;
        try {
            obj = m.unmarshall(new JSONObject(responseText));

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return obj;
    }
}
