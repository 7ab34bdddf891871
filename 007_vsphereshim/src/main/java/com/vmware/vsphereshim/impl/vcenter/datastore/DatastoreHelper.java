/*
 * Holds two fixed lookup tables that translate datastore types between the vAPI
 * DatastoreTypes.Type enumeration and the VIM FileSystemType enumeration, built once in the static
 * block and published as unmodifiable views.
 */
package com.vmware.vsphereshim.impl.vcenter.datastore;

import com.vmware.vcenter.DatastoreTypes.Type;
import com.vmware.vim.binding.vim.host.FileSystemVolume.FileSystemType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public abstract class DatastoreHelper {

   /**
    * Keyed by Type.Values, so callers pass type.getEnumValue(); the list activity uses it to turn
    * filter types into query values.
    */
   public static final Map<Type.Values, FileSystemType> type2FileSystemType;
   /**
    * Reverse direction, mapping to full Type objects; the get and list activities use it when
    * converting query rows.
    */
   public static final Map<FileSystemType, Type> fileSystemType2Type;

   static {
      // Convert between CIS Type enumeration and VIM FileSystemType.
      Map<Type.Values, FileSystemType> _type2FileSystemType = new EnumMap<>(
            Type.Values.class);
      _type2FileSystemType.put(Type.Values.VMFS, FileSystemType.VMFS);
      _type2FileSystemType.put(Type.Values.NFS, FileSystemType.NFS);
      _type2FileSystemType.put(Type.Values.NFS41, FileSystemType.NFS41);
      _type2FileSystemType.put(Type.Values.CIFS, FileSystemType.CIFS);
      // The VIM constant is spelled vsan in lower case, while the API value is VSAN.
      _type2FileSystemType.put(Type.Values.VSAN, FileSystemType.vsan);
      _type2FileSystemType.put(Type.Values.VFFS, FileSystemType.VFFS);
      _type2FileSystemType.put(Type.Values.VVOL, FileSystemType.VVOL);
      type2FileSystemType = Collections.unmodifiableMap(_type2FileSystemType);

      // Convert between VIM FileSystemType and CIS Type enumerations.
      Map<FileSystemType, Type> _fileSystemType2Type = new EnumMap<>(
            FileSystemType.class);
      _fileSystemType2Type.put(FileSystemType.VMFS, Type.VMFS);
      _fileSystemType2Type.put(FileSystemType.NFS, Type.NFS);
      _fileSystemType2Type.put(FileSystemType.NFS41, Type.NFS41);
      _fileSystemType2Type.put(FileSystemType.CIFS, Type.CIFS);
      _fileSystemType2Type.put(FileSystemType.vsan, Type.VSAN);
      _fileSystemType2Type.put(FileSystemType.VFFS, Type.VFFS);
      _fileSystemType2Type.put(FileSystemType.VVOL, Type.VVOL);
      fileSystemType2Type = Collections.unmodifiableMap(_fileSystemType2Type);

   }

}
