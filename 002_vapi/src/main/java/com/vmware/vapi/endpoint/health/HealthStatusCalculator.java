/*
 * Reduces many StatusInfo values to one by taking the most severe code and concatenating every
 * message in input order. Provider-based input is first turned into a list of statuses and then
 * goes through the same reduction.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HealthStatusCalculator {
    private static final Logger LOGGER = Logger.get(HealthStatusCalculator.class);

    public HealthStatusCalculator() {

    }

    /**
     * Takes the worst status code and collects all messages.
     */
    public StatusInfo calculateStatus(Collection<StatusInfo> statuses) {
        // Starting from GREEN means an empty collection yields GREEN with an empty message array.
        HealthStatus.Code computedCode = HealthStatus.Code.GREEN;
        List<LocalizableMessage> messages = new ArrayList<>();

        LOGGER.trace("Calculating status info, input size = {0}", statuses.size());
        for (StatusInfo status : statuses) {
            // Severity is judged by enum declaration order, so a constant declared later wins. For
            // inputs whose codes have ordinals 1, 3 and 2, the result takes the ordinal-3 code.
            if (status._statusCode.ordinal() > computedCode.ordinal()) {
                computedCode = status._statusCode;
            }

            // A status with no messages still counts toward the code; only its message
            // contribution is skipped.
            if (status._messages == null) {
                continue;
            }
            for (LocalizableMessage msg : status._messages) {
                messages.add(msg);
            }
        }
        return new StatusInfo(computedCode, messages.toArray(new LocalizableMessage[messages.size()]));
    }


    public StatusInfo calculateStatusFromProviders(List<? extends HealthStatusProvider> healthProviders) {
        ArrayList<StatusInfo> statuses = new ArrayList<>();
        // Asks each provider exactly once, in list order; a null status returned here would fail
        // when its code is read.
        for (HealthStatusProvider p : healthProviders) {
            statuses.add(p.getHealthStatus());
        }
        return calculateStatus(statuses);
    }
}
