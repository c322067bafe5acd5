package cn.dortarex.api.sign;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.MultiValueMap;

public interface ApiSignAlgorithm {

    /**
     * 验签
     *
     * @param request the request
     */
    void checkSign(HttpServletRequest request);

    /**
     * 无参数的请求是否免验签
     *
     * @return 简单模式
     */
    boolean isSimple();

    /**
     * 签名
     *
     * @param requestParams 参数Map
     * @param client_id     clientId
     * @return 编码后签名
     */
    String sign(Map<String, String[]> requestParams, String client_id);

    /**
     * 签名
     *
     * @param requestParams 参数Map
     * @param client_id     clientId
     * @return 编码后签名
     */
    String sign(MultiValueMap<String, String> requestParams, String client_id);
}
