/*
 * Verifies a client's request signature, which arrives as one Base64 parameter. checkSign splits
 * the decoded text into sign, client id and timestamp, and refuses a stale timestamp. It then
 * loads the secret with loadClientSignKeyByClientId and compares the sent sign with one recomputed
 * over the other parameters. base64Sign packs the three parts the same way for a caller.
 */
package cn.dortarex.api.sign;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

/**
 * 客户端签名算法: 签名参数为 Base64(sign:client_id:timestamp).
 */
public abstract class ClientApiSignAlgorithm extends AbstractApiSignAlgorithm {

    protected ClientApiSignAlgorithm(ApiSignProperties properties) {
        super(properties);
    }

    @Override
    public boolean isSimple() {
        return !properties.isVerifyUserAgent();
    }

    @Override
    public void checkSign(HttpServletRequest request) {
        if (skip(request)) {
            return;
        }
        String encoded = request.getParameter(properties.getParameterName());
        if (encoded == null) {
            throw new IllegalSignException();
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IllegalSignException();
        }
        int first = decoded.indexOf(':');
        int last = decoded.lastIndexOf(':');
        // Equal indexes mean there is one colon or none (both -1), which is too few to split into
        // three parts.
        if (first == last) {
            throw new IllegalSignException();
        }
        // For "abc:demo:42", first is 3 and last is 8, which gives timestamp 42, client id demo
        // and sign abc; a client id may itself contain colons.
        String timestamp = decoded.substring(last + 1);
        long time;
        try {
            time = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new IllegalSignException();
        }
        // Math.abs accepts client clocks on either side of now. With the default 300000 ms window,
        // a timestamp 301 seconds old fails.
        if (Math.abs(System.currentTimeMillis() - time) > properties.getAllowableClientTimeDifference()) {
            throw new IllegalSignException();
        }
        String client_id = decoded.substring(first + 1, last);
        String client_secret = loadClientSignKeyByClientId(client_id);

        // The map is copied because the servlet parameter map is unmodifiable; the sign itself is
        // not among the signed values.
        Map<String, String[]> params = new HashMap<>(request.getParameterMap());
        params.remove(properties.getParameterName());
        if (properties.isVerifyUserAgent()) {
            params.put(HttpHeaders.USER_AGENT, new String[]{Objects.toString(request.getHeader(HttpHeaders.USER_AGENT), "")});
        }
        if (!sign(params, client_id, client_secret, timestamp).equals(decoded.substring(0, first))) {
            throw new IllegalSignException();
        }
    }

    @Override
    protected String base64Sign(String sign, String client_id, String timestamp) {
        return Base64.getEncoder().encodeToString((sign + ":" + client_id + ":" + timestamp).getBytes(StandardCharsets.UTF_8));
    }
}
