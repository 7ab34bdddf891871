/*
 * Grows the shipped inventory by a thousand powered-off VMs in a temporary file and checks that an
 * unfiltered VM list then fails with unable_to_allocate_resource rather than returning part of the
 * matches.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A VM list that matches more than 1000 VMs is refused instead of cut short. */
public class VmListLimitTest {

   @Test
   public void moreThanThousandMatchesAreRefused(@TempDir File dir) throws Exception {
      ObjectMapper json = new ObjectMapper();
      ObjectNode inventory;
      // The resource stream is closed by try-with-resources once it is parsed.
      try (InputStream in = VmListLimitTest.class.getResourceAsStream("/standin/mgmt/inventory.json")) {
         inventory = (ObjectNode) json.readTree(in);
      }
      ArrayNode objects = (ArrayNode) inventory.get("objects");
      // Ids run from vm-1000 to vm-1999; together with the shipped VMs such as vm-21 the
      // unfiltered match count exceeds a thousand.
      for (int i = 0; i < 1000; i++) {
         ObjectNode vm = objects.addObject().put("type", "VirtualMachine").put("id", "vm-" + (1000 + i))
               .putObject("props").put("name", "bulk-" + i).put("parent", "Folder:group-v3");
         vm.putObject("runtime").put("powerState", "poweredOff");
         vm.putObject("config").putObject("hardware").put("numCPU", 1).put("memoryMB", 512);
      }
      File file = new File(dir, "inventory.json");
      json.writeValue(file, inventory);
      try (VmJobsFixture shim = new VmJobsFixture(file.getPath())) {
         assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
               shim.call("vm", "list", "{'filter': null}").path("_error").asText());
      }
   }
}
