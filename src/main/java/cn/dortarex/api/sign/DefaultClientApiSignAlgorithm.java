package cn.dortarex.api.sign;

/**
 * The type Default api sign algorithm.
 */
public class DefaultClientApiSignAlgorithm extends ClientApiSignAlgorithm {

    /**
     * Instantiates a new Default api sign algorithm.
     *
     * @param properties the properties
     */
    public DefaultClientApiSignAlgorithm(ApiSignProperties properties) {
        super(properties);
    }

    @Override
    protected String loadClientSignKeyByClientId(String client_id) {
        if (client_id.equals(properties.getClientId())) {
            return properties.getClientSecret();
        } else {
            throw new InvalidRequestException();
        }
    }
}
