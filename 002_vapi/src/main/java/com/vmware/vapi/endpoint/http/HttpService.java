package com.vmware.vapi.endpoint.http;

/**
 * One service of an HTTP endpoint: a servlet proxied under a path, or a folder of static
 * content served under a path.
 */
public class HttpService {

    public enum Type {
        PROXY, STATIC
    }

    private final Type type;
    private final String path;
    private final String servletName;
    private final String filepath;

    private HttpService(Type type, String path, String servletName, String filepath) {
        this.type = type;
        this.path = path;
        this.servletName = servletName;
        this.filepath = filepath;
    }

    /**
     * A service that hands the requests under {@code path} to the servlet named
     * {@code servletName}.
     */
    public static HttpService createProxySettings(String path, String servletName) {
        return new HttpService(Type.PROXY, path, servletName, null);
    }

    /**
     * A service that serves the files of folder {@code filepath} under {@code path}.
     */
    public static HttpService createStaticContentSettings(String path, String filepath) {
        return new HttpService(Type.STATIC, path, null, filepath);
    }

    public Type getType() {
        return type;
    }

    /**
     * The servlet path mapping, e.g. {@code /rest/*}.
     */
    public String getPath() {
        return path;
    }

    public String getServletName() {
        return servletName;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * The URL path the service answers on: the mapping without its trailing wildcard and
     * slash, e.g. {@code /rest} for {@code /rest/*}.
     */
    public String determineUrlPath() {
        String result = path;
        if (result.endsWith("*")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return "HttpService [type=" + type + ", path=" + path + ", servletName=" + servletName
                + ", filepath=" + filepath + "]";
    }
}
