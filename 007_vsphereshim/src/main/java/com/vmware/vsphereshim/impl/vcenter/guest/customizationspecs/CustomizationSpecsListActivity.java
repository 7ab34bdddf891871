/*
 * Lists vCenter guest customization specs as vAPI summaries, optionally narrowed by a set of names
 * and an OS type. The work runs as three chained phases: phaseBegin checks the filter and asks the
 * ServiceInstance for its content, phaseOnRetrieveContent uses that content to reach the spec
 * manager and request its info array, and phaseOnGetInfo filters and converts the entries. Each
 * phase passes its asynchronous result to the next through a future registered under a string key.
 * The static map from VIM type strings to OS types serves both filtering and conversion.
 */
package com.vmware.vsphereshim.impl.vcenter.guest.customizationspecs;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.guest.CustomizationSpecsTypes;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity implementing list operation for CustomizationSpecs
 */
@TransientActivity
public class CustomizationSpecsListActivity
        extends SimpleActivity<List<CustomizationSpecsTypes.Summary>> {

    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();

    private static final Logger logger = LoggerFactory
            .getLogger(CustomizationSpecsListActivity.class);

    /**
     * Each phase returns the next Phase by calling the phase method on this proxy rather than on
     * this.
     */
    private static final CustomizationSpecsListActivity PHASES = Phases
            .of(CustomizationSpecsListActivity.class);

    private static final int RESULT_LIMIT = 1000;

    /**
     * The ServiceInstance stub is addressed by this fixed type and identifier pair.
     */
    private static final String SERVICE_INSTANCE_MOTYPE = "ServiceInstance";
    private static final String SERVICE_INSTANCE_MOID = "ServiceInstance";

    /**
     * These keys link each registerFuture call to the later read of its result, so registration
     * and retrieval must use the same constant.
     */
    private static final String RETRIEVE_CONTENT = "retrieveContent";
    private static final String GET_INFO = "getInfo";

    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    private CustomizationSpecsTypes.FilterSpec filter;

    /**
     * Only the exact strings "Windows" and "Linux" are mapped; any other type string yields null.
     */
    private static final Map<String, CustomizationSpecsTypes.OsType> vimType2VapiOsType;
    static {
        Map<String, CustomizationSpecsTypes.OsType> _vimType2VapiOsType = new HashMap<>(2);
        _vimType2VapiOsType.put("Windows", CustomizationSpecsTypes.OsType.WINDOWS);
        _vimType2VapiOsType.put("Linux", CustomizationSpecsTypes.OsType.LINUX);
        vimType2VapiOsType = Collections.unmodifiableMap(_vimType2VapiOsType);
    }

    public CustomizationSpecsListActivity() {
    }

    /**
     * A null filter means every spec is returned; the handle and a fresh entity id are derived
     * from the execution context.
     */
    public CustomizationSpecsListActivity(VlsiUtil vlsiUtil, Client vlsiClient, 
            ExecutionContext executionContext, CustomizationSpecsTypes.FilterSpec filter) {
        super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.filter = filter;
    }

    @Override
    public Phase phaseBegin() {
        // Reject an unknown OS type in the filter before contacting the server.
        if (filter != null && filter.getOSType() != null
                && filter.getOSType().isUnknown()) {

            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.guest.customization_spec.invalid_guest_os_type",
                    new String[] { filter.getOSType().name() });

            // The error points at the argument path "filter.OS_type" with no further locations.
            ArgumentLocations data = new ArgumentLocations("filter.OS_type",
                    Collections.<String> emptyList());

            InvalidArgument error = new InvalidArgument(Arrays.asList(msg), data);

            // Finishing here ends the activity with the error, and no server call is made.
            return finish(error);
        }

        ServiceInstance si = VlsiUtil.createStub(vlsiClient,
                SERVICE_INSTANCE_MOTYPE,
                SERVICE_INSTANCE_MOID,
                ServiceInstance.class);

        @SuppressWarnings("unchecked")
        Future<ServiceInstanceContent> f = new BlockingFuture();
        si.retrieveContent(f);
        // Registration under RETRIEVE_CONTENT lets phaseOnRetrieveContent read the reply by that
        // key.
        registerFuture(RETRIEVE_CONTENT, f);

        return PHASES.phaseOnRetrieveContent();
    }

    public Phase phaseOnRetrieveContent() {
        // Unlike phaseOnGetInfo, this read does not catch ExecutionException.
        ServiceInstanceContent content = (ServiceInstanceContent) getUncheckedFutureResult(RETRIEVE_CONTENT);
        ManagedObjectReference ref = content.getCustomizationSpecManager();
        CustomizationSpecManager customizationSpecManager = vlsiClient.createStub(
                CustomizationSpecManager.class, ref);

        @SuppressWarnings("unchecked")
        Future<CustomizationSpecInfo[]> f = new BlockingFuture();
        customizationSpecManager.getInfo(f);
        // phaseOnGetInfo reads the info array back under GET_INFO.
        registerFuture(GET_INFO, f);

        return PHASES.phaseOnGetInfo();
    }

    public Phase phaseOnGetInfo() {
        try {
            CustomizationSpecInfo[] infoArray = (CustomizationSpecInfo[]) getFutureResult(GET_INFO);
            // Capacity is the full array length, because filtering can only shrink the list.
            List<CustomizationSpecsTypes.Summary> result = new ArrayList<>(infoArray.length);

            for (CustomizationSpecInfo info: infoArray) {
                if (filter != null) {
                    Set<String> allowedNames = filter.getNames();
                    // A null or empty name set applies no name filter.
                    if (allowedNames != null && !allowedNames.isEmpty()) {
                        if (!allowedNames.contains(info.getName())) {
                            continue;
                        }
                    }

                    CustomizationSpecsTypes.OsType allowedOsType = filter.getOSType();
                    CustomizationSpecsTypes.OsType actualOsType = vimType2VapiOsType.get(info.getType());
                    // A null filter OS type accepts every spec, including unmapped ones. Example:
                    // with OS type LINUX, a spec of type "Windows" maps to WINDOWS and is skipped,
                    // while a spec with an unmapped type maps to null and is also skipped.
                    if (allowedOsType != null && allowedOsType != actualOsType) {
                        continue;
                    }
                }

                result.add(convertSpecInfo2Summary(info));
            }

            return finish(result);
        } catch (ExecutionException e) {
            // A failed getInfo ends the activity with the underlying cause rather than the
            // wrapping ExecutionException.
            return finish(e.getCause());
        }
    }

    /**
     * Name, description and last update time are copied as received; the OS type is null when the
     * spec's type string is not in the map.
     */
    private CustomizationSpecsTypes.Summary convertSpecInfo2Summary(CustomizationSpecInfo info) {
        return new CustomizationSpecsTypes.Summary.Builder(info.getName(), info.getDescription(),
                vimType2VapiOsType.get(info.getType()),
                info.getLastUpdateTime()).build();
    }
}
