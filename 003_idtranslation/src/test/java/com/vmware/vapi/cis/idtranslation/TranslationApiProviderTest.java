/*
 * Builds a small in-memory metamodel and checks that TranslationApiProvider rewrites resource ids
 * in both directions around a LocalProvider. translator marks the get parameter "vm" as a
 * VirtualMachine and Info.host as a HostSystem, then wires TransformerFactory's input and output
 * transformers for a given vCenter id into a DataValueTranslator. VmImpl records the id it
 * receives and copies that id's suffix, from ':' on, into the host it returns, so a single call
 * shows both the inbound and the outbound rewrite. call invokes get with vm-1 and returns whatever
 * the handle holds right after invoke.
 */
package com.vmware.vapi.cis.idtranslation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.metadata.metamodel.ComponentData;
import com.vmware.vapi.metadata.metamodel.ComponentInfo;
import com.vmware.vapi.metadata.metamodel.ElementMap;
import com.vmware.vapi.metadata.metamodel.ElementValue;
import com.vmware.vapi.metadata.metamodel.FieldInfo;
import com.vmware.vapi.metadata.metamodel.OperationInfo;
import com.vmware.vapi.metadata.metamodel.OperationResultInfo;
import com.vmware.vapi.metadata.metamodel.PackageInfo;
import com.vmware.vapi.metadata.metamodel.ServiceInfo;
import com.vmware.vapi.metadata.metamodel.StructureInfo;
import com.vmware.vapi.metadata.metamodel.Type;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.std.errors.ServiceUnavailable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** A provider's binding interface, served as com.vmware.vapi.cis.idtranslation.vm. */
interface VMProvider {
    void get(String vm, AsyncContext<VMTypes.Info> asyncContext);
}

/** Its structures; Info is com.vmware.vapi.cis.idtranslation.vm.info. */
class VMTypes {
    public static class Info {
        private String name;
        private String host;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }
    }
}

class TranslationApiProviderTest {
    private static final String SERVICE = "com.vmware.vapi.cis.idtranslation.vm";

    /** Answers with the VM's host, in the ids it was called with. */
    static class VmImpl implements VMProvider {
        /**
         * Package-private, so the tests can read which id actually reached the implementation.
         */
        String calledWith;

        @Override
        public void get(String vm, AsyncContext<VMTypes.Info> asyncContext) {
            calledWith = vm;
            VMTypes.Info info = new VMTypes.Info();
            info.setName("db");
            // Keeps everything from the first ':' on: for "vm-1:vc-1" the host is "host-7:vc-1".
            // An id without ':' makes indexOf return -1, and substring then throws.
            info.setHost("host-7" + vm.substring(vm.indexOf(':')));
            asyncContext.setResult(info);
        }
    }

    /**
     * Builds a field whose metadata has a "Resource" annotation whose "value" element is the
     * resource type name; the field's Type is left empty.
     */
    private static FieldInfo resource(String name, String type) {
        ElementValue value = new ElementValue();
        value.setStringValue(type);
        ElementMap annotation = new ElementMap();
        annotation.setElements(Collections.singletonMap("value", value));
        FieldInfo field = new FieldInfo();
        field.setName(name);
        field.setType(new Type());
        field.setMetadata(Collections.singletonMap("Resource", annotation));
        return field;
    }

    /** Metadata: the get parameter "vm" is a VirtualMachine id, Info.host a HostSystem id. */
    private static DataValueTranslator translator(String vcenterId) {
        OperationResultInfo output = new OperationResultInfo();
        output.setType(new Type());
        // The output has empty metadata; only the "vm" parameter and Info.host carry Resource
        // annotations.
        output.setMetadata(Collections.<String, ElementMap>emptyMap());
        OperationInfo get = new OperationInfo();
        get.setName("get");
        get.setParams(Arrays.asList(resource("vm", "VirtualMachine")));
        get.setOutput(output);
        StructureInfo info = new StructureInfo();
        // The structure name must be SERVICE plus ".info", the vAPI name that VMTypes.Info is
        // noted as having.
        info.setName(SERVICE + ".info");
        info.setFields(Arrays.asList(resource("host", "HostSystem")));
        ServiceInfo service = new ServiceInfo();
        service.setName(SERVICE);
        service.setOperations(Collections.singletonMap("get", get));
        service.setStructures(Collections.singletonMap(info.getName(), info));
        PackageInfo pkg = new PackageInfo();
        pkg.setServices(Collections.singletonMap(SERVICE, service));
        pkg.setStructures(Collections.<String, StructureInfo>emptyMap());
        ComponentInfo componentInfo = new ComponentInfo();
        componentInfo.setPackages(Collections.singletonMap("com.vmware.vapi.cis.idtranslation", pkg));
        ComponentData component = new ComponentData();
        component.setInfo(componentInfo);
        // vcenterId can be null here; missingVcenterIdIsServiceUnavailable relies on that to make
        // the call fail.
        TransformerFactory transformers = new TransformerFactory(vcenterId);
        // The matcher lists the two type names treated as resources, matching the annotation
        // values set above.
        return DataValueTranslator.newInstance(Arrays.asList(component),
                new DefaultResourceTypeMatcher(Arrays.asList("VirtualMachine", "HostSystem")),
                transformers.createInputTransformer(), transformers.createOutputTransformer());
    }

    private static MethodResult call(TranslationApiProvider provider, ExecutionContext ctx) {
        StructValue input = new StructValue("operation-input");
        // The input is a struct named "operation-input" with a single field "vm" set to "vm-1",
        // the untranslated id.
        input.setField("vm", "vm-1");
        AtomicReference<MethodResult> answer = new AtomicReference<>();
        provider.invoke(SERVICE, "get", input, ctx, new AsyncHandle<MethodResult>() {
            @Override
            public void updateProgress(DataValue progress) {
            }

            @Override
            public void setResult(MethodResult result) {
                answer.set(result);
            }

            @Override
            public void setError(RuntimeException error) {
                // If setError runs during invoke, the error propagates out of call; the third test
                // relies on that to catch ServiceUnavailable.
                throw error;
            }
        });
        // This holds a result only if setResult ran before invoke returned; otherwise it returns
        // null.
        return answer.get();
    }

    @Test
    void idsAreRewrittenOnTheWayInAndOut() {
        VmImpl vm = new VmImpl();
        TranslationApiProvider provider = new TranslationApiProvider(
                new LocalProvider(Arrays.asList(vm)), translator("vc-1"));

        MethodResult result = call(provider, new ExecutionContext());

        // Inbound, the VirtualMachine id vm-1 gains the suffix ":vc-1".
        assertEquals("vm-1:vc-1", vm.calledWith);
        StructValue info = (StructValue) result.getOutput();
        // Outbound, "host-7:vc-1" loses its suffix; name stays "db" because it has no Resource
        // annotation.
        assertEquals("host-7", info.getString("host"));
        assertEquals("db", info.getString("name"));
    }

    @Test
    void requireRoutingSkipsTranslation() {
        VmImpl vm = new VmImpl();
        TranslationApiProvider provider = new TranslationApiProvider(
                new LocalProvider(Arrays.asList(vm)), translator("vc-1"));
        Map<String, String> appData = new HashMap<>();
        // With REQUIRE_ROUTING set to "TRUE" in the application data, the id reaches the
        // implementation untouched.
        appData.put(TranslationApiProvider.REQUIRE_ROUTING, "TRUE");

        call(provider, new ExecutionContext(new ExecutionContext.ApplicationData(appData), null));

        assertEquals("vm-1", vm.calledWith);
    }

    @Test
    void missingVcenterIdIsServiceUnavailable() {
        TranslationApiProvider provider = new TranslationApiProvider(
                new LocalProvider(Arrays.asList(new VmImpl())), translator(null));

        ServiceUnavailable error = assertThrows(ServiceUnavailable.class,
                () -> call(provider, new ExecutionContext()));
        // The ServiceUnavailable error carries an empty list of messages.
        assertTrue(error.getMessages().isEmpty());
    }
}
