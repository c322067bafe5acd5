/*
 * Builds MD5 API signatures and lets a request opt out of checking. The static sign overloads turn
 * the parameters into a sorted key=value string, append the client id, timestamp and secret, and
 * hash the result. The instance sign methods stamp the current time, get the secret from
 * loadClientSignKeyByClientId and pass the hex digest to base64Sign for encoding. The static
 * skip() puts a SKIP_SIGN attribute on the current request, and skip(request) honours it only when
 * the properties allow skipping.
 */
package cn.dortarex.api.sign;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 类型 AbstractApiSignAlgorithm.
 */
public abstract class AbstractApiSignAlgorithm implements ApiSignAlgorithm {
    protected static Logger log = LoggerFactory.getLogger(AbstractApiSignAlgorithm.class);
    protected final ApiSignProperties properties;

    protected AbstractApiSignAlgorithm(ApiSignProperties properties) {
        this.properties = properties;
    }

    /**
     * 签名
     *
     * @param requestParams 参数Map
     * @param client_id     client_id
     * @param client_secret clientsecret
     * @param timestamp     时间戳
     * @return 签名
     */
    public static String sign(Map<String, String[]> requestParams, String client_id, String client_secret, String timestamp) {
        List<String> keys = new ArrayList<>(requestParams.keySet());
        // Keys are sorted in natural, case-sensitive String order, so uppercase sorts first and
        // both sides build the same string whatever the map's iteration order.
        Collections.sort(keys);
        StringBuilder prestr = new StringBuilder("");
        for (String key : keys) {
            String[] values = requestParams.get(key);
            // Multiple values are joined with commas in their given order, so b=["2","3"] gives
            // "2,3"; an empty array leaves "", which the check below drops along with sign and
            // sign_type.
            String value = "";
            int length = values.length;
            //FIXME 此处对于多值的value的算法可能有异议
            for (int i = 0; i < length; i++) {
                value += values[i];
                value += (i == length - 1) ? "" : ",";
            }

            //签名结果与签名类型与空值不参加签名
            if (value != null && !value.equals("") && !key.equalsIgnoreCase("sign") && !key.equalsIgnoreCase("sign_type"))
                prestr.append(key).append("=").append(value).append("&");
        }
        // Example: a=[1], b=[2,3], client_id c, timestamp 100 and secret s give
        // a=1&b=2,3&c&100{s}; with a blank client_id the string is a=1&b=2,3&100{s}.
        if (StringUtils.hasText(client_id)) {
            prestr.append(client_id).append("&").append(timestamp);
        } else {
            prestr.append(timestamp);
        }
        if (log.isDebugEnabled()) {
            log.debug("待签名参数字符串：{}", prestr);
        }
        // The secret is appended only after the debug log, so it does not appear in logged output.
        prestr.append("{").append(client_secret).append("}");

        // The digest covers the UTF-8 bytes and is 32 lowercase hex characters.
        return DigestUtils.md5DigestAsHex(prestr.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 签名
     *
     * @param requestParams 参数Map
     * @param client_id     client_id
     * @param client_secret clientsecret
     * @param timestamp     时间戳
     * @return 签名
     */
    public static String sign(MultiValueMap<String, String> requestParams, String client_id, String client_secret, String timestamp) {
        // Same algorithm as the array overload; the two must stay identical, or the two entry
        // points will produce different signatures.
        List<String> keys = new ArrayList<>(requestParams.keySet());
        Collections.sort(keys);
        StringBuilder prestr = new StringBuilder("");
        for (String key : keys) {
            List<String> values = requestParams.get(key);
            String value = "";
            int length = values.size();
            //TODO 此处对于多值的value的算法可能有异议
            for (int i = 0; i < length; i++) {
                value += values.get(i);
                value += (i == length - 1) ? "" : ",";
            }

            //签名结果与签名类型与空值不参加签名
            if (value != null && !value.equals("") && !key.equalsIgnoreCase("sign") && !key.equalsIgnoreCase("sign_type"))
                prestr.append(key).append("=").append(value).append("&");
        }
        if (StringUtils.hasText(client_id)) {
            prestr.append(client_id).append("&").append(timestamp);
        } else {
            prestr.append(timestamp);
        }
        if (log.isDebugEnabled()) {
            log.debug("待签名参数字符串：{}", prestr);
        }
        prestr.append("{").append(client_secret).append("}");

        return DigestUtils.md5DigestAsHex(prestr.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True only when configuration permits skipping and the request carries SKIP_SIGN=true; a
     * missing attribute counts as false.
     */
    protected boolean skip(HttpServletRequest request) {
        if (properties.isCanSkip()) {
            Boolean skip_sign = (Boolean) request.getAttribute("SKIP_SIGN");
            return null == skip_sign ? false : skip_sign;
        } else {
            return false;
        }
    }

    /**
     * 跳过签名验证
     */
    public static void skip() {
        // Flags the request bound to the current thread, so it must run during request handling,
        // before skip(request) is consulted.
        getRequest().setAttribute("SKIP_SIGN", true);
    }

    private static HttpServletRequest getRequest() {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Null when the current thread is not bound to a servlet request.
        if (requestAttributes == null) {
            return null;
        } else {
            return requestAttributes.getRequest();
        }
    }

    @Override
    public String sign(Map<String, String[]> requestParams, String client_id) {
        // The same epoch-millisecond timestamp is hashed and passed on to base64Sign.
        String timestamp = String.valueOf(System.currentTimeMillis());
        return base64Sign(sign(requestParams, client_id, loadClientSignKeyByClientId(client_id), timestamp), client_id, timestamp);
    }

    @Override
    public String sign(MultiValueMap<String, String> requestParams, String client_id) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        return base64Sign(sign(requestParams, client_id, loadClientSignKeyByClientId(client_id), timestamp), client_id, timestamp);
    }

    /**
     * Supplies the secret that is appended in braces.
     */
    protected abstract String loadClientSignKeyByClientId(String client_id);

    protected abstract String base64Sign(String sign, String client_id, String timestamp);
}
