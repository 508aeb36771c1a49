package com.talnoria.mobile;

/** Public gateway base and the rules for switching onto it. */
final class PublicGatewayPolicy {
    static final String BASE_URL = "https://api.interview-service.example/v1";
    static final String PRIVATE_BASE = "http://10.253.86.1:18080/v1";

    private PublicGatewayPolicy() {}

    /**
     * In the public HTTPS build, both the active and the requested base must be BASE_URL. Otherwise
     * any base GatewayProtocol accepts is returned.
     */
    static String requestedBase(String rawURL, String activeBase, boolean publicHttpsBuild)
            throws BridgeFailure {
        String requested = GatewayProtocol.baseURL(rawURL);
        if (publicHttpsBuild && (!BASE_URL.equals(activeBase) || !BASE_URL.equals(requested))) {
            throw new BridgeFailure(400, "此版本仅连接示例面试 HTTPS 服务，请安装对应版本。", "PUBLIC_GATEWAY_REQUIRED");
        }
        return requested;
    }

    /**
     * True only for the public HTTPS build moving from PRIVATE_BASE to BASE_URL, with a non-empty
     * draft id of at most 256 characters equal to the requested id.
     */
    static boolean mayCopyPrivateDraft(
            boolean publicHttpsBuild,
            String storedBase,
            String requestedBase,
            String draftId,
            String requestedDraftId
    ) {
        return publicHttpsBuild
                && PRIVATE_BASE.equals(storedBase)
                && BASE_URL.equals(requestedBase)
                && draftId != null
                && !draftId.isEmpty()
                && draftId.length() <= 256
                && draftId.equals(requestedDraftId);
    }
}
