package com.vmware.vsphereshim.lib.spbm.model;

import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

/**
 * The dependencies every PBM provider needs, passed to the provider as one object.
 */
public class CommonPbmInputParams {
   private final PbmVlsiUtil pbmVlsiUtil;
   private final VlsiUtil vlsiUtil;
   private final SimpleActivityExecutor simpleActivityExecutor;
   private final ErrorUtil pbmErrorUtil;

   /**
    * @param pbmVlsiUtil PBM client creation utility
    * @param vlsiUtil {@link VlsiUtil} to convert from/to VAPI/MOID
    * @param simpleActivityExecutor PBM activity executor
    * @param pbmErrorUtil PBM error utility
    */
   public CommonPbmInputParams(PbmVlsiUtil pbmVlsiUtil, VlsiUtil vlsiUtil,
                               SimpleActivityExecutor simpleActivityExecutor, ErrorUtil pbmErrorUtil) {
      this.pbmVlsiUtil = pbmVlsiUtil;
      this.vlsiUtil = vlsiUtil;
      this.simpleActivityExecutor = simpleActivityExecutor;
      this.pbmErrorUtil = pbmErrorUtil;
   }

   public PbmVlsiUtil getPbmVlsiUtil() {
      return pbmVlsiUtil;
   }

   public VlsiUtil getVlSiUtil() {
      return vlsiUtil;
   }

   public SimpleActivityExecutor getSimpleActivityExecutor() {
      return simpleActivityExecutor;
   }

   public ErrorUtil getPbmErrorUtil() {
      return pbmErrorUtil;
   }
}
