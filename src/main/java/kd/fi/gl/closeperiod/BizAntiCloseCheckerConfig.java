package kd.fi.gl.closeperiod;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 业务应用的反结账校验器配置
 */
public class BizAntiCloseCheckerConfig {

    /**
     * Apps whose anti-close waits on the GL close state: fixed assets, receivable and payable.
     */
    private static final Set<String> GL_CLOSE_STATE_APPS = Set.of("fa", "ar", "ap");

    private BizAntiCloseCheckerConfig() {
    }

    /**
     * The checkers configured for the app; empty for an app without any.
     */
    public static List<IAntiCloseChecker> getCheckers(String bizAppId) {
        return GL_CLOSE_STATE_APPS.contains(bizAppId)
                ? Collections.singletonList(GlCloseStateAntiCloseChecker.instance) : Collections.emptyList();
    }
}
