/*
 * Runs the folder list as a phased activity. phaseBegin builds a folder query from the filter, and
 * when the type filter asks for datacenter folders it also builds a query for the root folder. It
 * starts both asynchronously and registers their futures under tag strings. phaseOnFolderQuery
 * then collects the results by those tags, rejects result sets above the limit and converts each
 * model into a Summary. The hasRootFolderQuery flag carries across the two phases whether the
 * second future exists, and filter sets that are null or empty add no condition.
 */
package com.vmware.vsphereshim.impl.vcenter.folder;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.FolderTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.FolderQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.FolderModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an activity that can be submitted to the default activity manager, which will
 * execute the logic for executing the common.Folder.list API call.
 *
 */
@TransientActivity
public class FolderListActivity extends SimpleActivity<List<FolderTypes.Summary>> {
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger =
        LoggerFactory.getLogger(FolderListActivity.class);

    /**
     * Calls on PHASES, as in the return statement of phaseBegin, yield the Phase value that names
     * the next step of this activity.
     */
    private static final FolderListActivity PHASES = Phases.of(FolderListActivity.class);

    // Tags of query objects used in this activity.
    private static final String FOLDER_QUERY = "FolderQuery";
    private static final String ROOT_FOLDER_QUERY = "RootFolderQuery";

    /**
     * Queries ask for one row more than this limit so that passing it can be detected. For
     * example, 1000 rows are accepted and 1001 rows fail in phaseOnFolderQuery.
     */
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private FolderTypes.FilterSpec filter;

    /**
     * Set in phaseBegin and read in phaseOnFolderQuery to know whether a ROOT_FOLDER_QUERY future
     * was registered and must be read.
     */
    private boolean hasRootFolderQuery;

    /**
     * The filter must be non-null; FolderImpl.list replaces a null filter before it builds this
     * activity.
     */
    public FolderListActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory, FolderTypes.FilterSpec filter) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());

        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;
    }

    public Phase phaseBegin() {
        // Select the fields in the output model.
        FolderQuery query = this.queryFactory.fromFolder()
                              .selectId()
                              .selectName()
                              .selectChildType()
                              .limitResults(RESULT_LIMIT + 1)
                              .sortByFolder();

        // Second query for the root folder, run concurrently with the main query only when
        // datacenter folders are requested; its results are added to the main results.
        FolderQuery rootFolderQuery = null;

        FolderTypes.Type type = this.filter.getType();
        // Only a DATACENTER type triggers the root folder query. With a null type or any other
        // value the flag is false and rootFolderQuery stays null.
        this.hasRootFolderQuery = type == FolderTypes.Type.DATACENTER;
        if (this.hasRootFolderQuery) {
            // The root query is capped at one row and restricted to the root folder. It receives
            // the folders, names, parent folders and datacenters conditions below, but never the
            // type condition.
            rootFolderQuery = this.queryFactory.fromFolder()
                                                   .selectId()
                                                   .selectName()
                                                   .selectChildType()
                                                   .limitResults(1)
                                                   .sortByFolder()
                                                   .whereIsRootFolder(ComparisonOperator.EQUAL,
                                                                      true);
        }

        // Apply folders filter.
        Set<String> folders = this.filter.getFolders();
        // Folder, parent folder and datacenter IDs arrive as managed object IDs and are converted
        // to global CIS IDs before they go into a condition. The conversion is repeated separately
        // for the root query.
        if (folders != null && !folders.isEmpty()) {
            // Folders are specified. Search only those.
            query = query.whereFolder(ComparisonOperator.IN,
                                      this.vlsiUtil.moIdToGlobalCisId(folders));
            if (rootFolderQuery != null) {
                rootFolderQuery = rootFolderQuery.whereFolder(ComparisonOperator.IN,
                                                              this.vlsiUtil.moIdToGlobalCisId(folders));
            }
        }
        // else: if folders property is not set, or it's empty, search all.

        // Apply names filter
        Set<String> names = this.filter.getNames();
        if (names != null && !names.isEmpty()) {
            // With IN, a folder matches when its name equals any one of the given names.
            query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
            if (rootFolderQuery != null) {
                rootFolderQuery = rootFolderQuery.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
            }
        }
        // else: if names property is not set, or it's empty, search all.

        // Apply type filter.
        if (type != null) {
            // The map is keyed by the enum value rather than by the Type itself, so a value with
            // no entry in the map gives null here.
            Class folderType = vApiType2vimFolderTypeClass.get(type.getEnumValue());
            if (folderType == null) {
                // No vim folder type is mapped to this value.
                LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.folder.invalid_type", new String[] { type.name() });
                ArgumentLocations data = new ArgumentLocations("filter.type", Collections.emptyList());
                InvalidArgument error = new InvalidArgument(Arrays.asList(new LocalizableMessage[] { msg }), data);
                // Finishing here with InvalidArgument, located at filter.type, ends the activity
                // before any query is started.
                return finish(error);
            }

            // The type condition compares the class of object the folder holds; for example, HOST
            // is matched through ComputeResource.
            query = query.whereType(ComparisonOperator.EQUAL, folderType);
        }
        // else: if type property is not set, or is null, search all.

        // Apply parentFolders IDs filter.
        Set<String> parentFolders = this.filter.getParentFolders();
        if (parentFolders != null && !parentFolders.isEmpty()) {
            query = query.whereParentFolder(ComparisonOperator.IN,
                                            this.vlsiUtil.moIdToGlobalCisId(parentFolders));
            if (rootFolderQuery != null) {
                rootFolderQuery = rootFolderQuery.whereParentFolder(ComparisonOperator.IN,
                                                    this.vlsiUtil.moIdToGlobalCisId(parentFolders));
            }

        }
        // else: if parentFolder property is not set, or is an empty list, search all.

        // Apply datacenter filter.
        Set<String> datacenters = this.filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereDatacenter(ComparisonOperator.IN,
                                          this.vlsiUtil.moIdToGlobalCisId(datacenters));
            if (rootFolderQuery != null) {
                rootFolderQuery = rootFolderQuery.whereDatacenter(ComparisonOperator.IN,
                                                    this.vlsiUtil.moIdToGlobalCisId(datacenters));
            }

        }

        // Execute.
        AsyncCallbackFuture<List<FolderModel>> queryFuture = new AsyncCallbackFuture();
        // list only starts the query. Its result arrives in queryFuture, which is registered under
        // its tag so the next phase can read it.
        query.list(queryFuture);
        this.registerFuture(FOLDER_QUERY, queryFuture);

        if (rootFolderQuery != null) {
            AsyncCallbackFuture<List<FolderModel>> rootFolderQueryFuture = new AsyncCallbackFuture();
            rootFolderQuery.list(rootFolderQueryFuture);
            this.registerFuture(ROOT_FOLDER_QUERY, rootFolderQueryFuture);
        }

        return PHASES.phaseOnFolderQuery();
    }

    public Phase phaseOnFolderQuery() {
        List<FolderModel> folderModels;
        try {
            // A failed query surfaces as ExecutionException, and ErrorLib converts it into a vAPI
            // error that ends the activity.
            folderModels = this.<List<FolderModel>>getFutureResult(FOLDER_QUERY);
        } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
        }

        if (this.hasRootFolderQuery) {
            try {
                List<FolderModel> rootFolderModels = this.<List<FolderModel>>getFutureResult(ROOT_FOLDER_QUERY);
                // The root folder row is appended after the main rows, so it counts toward the
                // limit check below. For example, 1000 main rows plus the root folder give 1001
                // and fail.
                folderModels.addAll(rootFolderModels);
            } catch (ExecutionException e) {
                return finish(ErrorLib.convertQueryLibException(e));
            }
        }

        // Beyond RESULT_LIMIT the whole call fails with UnableToAllocateResource; a truncated list
        // is never returned.
        if (folderModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.folder.too_many_matches", new String[0]);
            return finish(new UnableToAllocateResource(Arrays.asList(new LocalizableMessage[] { msg }), null));
        }

        // Convert to the output format.
        List<FolderTypes.Summary> result = new ArrayList<FolderTypes.Summary>(folderModels.size());
        for (FolderModel model : folderModels) {
            result.add(convertFolderModel2Summary(model));
        }

        return finish(result);
    }

    private FolderTypes.Summary convertFolderModel2Summary(FolderModel model) {
        // The folder ID goes from global CIS form back to a managed object ID, the reverse of the
        // conversion applied to the filter IDs.
        FolderTypes.Summary summary = new FolderTypes.Summary.Builder(this.vlsiUtil.globalCisIdToMoid(model.getFolder()),
                                              model.getName(),
                                              getFolderType(model.getChildType())).build();
        return summary;
    }

    /**
     * Checks the child types in a fixed order and returns the first match, so a list holding both
     * ComputeResource and Datacenter reports HOST. A list holding none of the five strings raises
     * AssertionError.
     */
    private static FolderTypes.Type getFolderType(List<String> childType) {
        HashSet<String> childTypeSet = new HashSet<String>(childType);
        if (childTypeSet.contains(VIM_COMPUTE_RESOURCE))
            return FolderTypes.Type.HOST;
        if (childTypeSet.contains(VIM_DATACENTER))
            return FolderTypes.Type.DATACENTER;
        if (childTypeSet.contains(VIM_DATASTORE))
            return FolderTypes.Type.DATASTORE;
        if (childTypeSet.contains(VIM_NETWORK))
            return FolderTypes.Type.NETWORK;
        if (childTypeSet.contains(VIM_VIRTUAL_MACHINE))
            return FolderTypes.Type.VIRTUAL_MACHINE;
        throw new AssertionError("The childType property of a folder doesn't contain any of the expected strings.");
    }

    /**
     * Maps each vAPI folder type to the vim class used in the query's type condition. The
     * anonymous EnumMap subclass fills itself in its initializer and is then wrapped read-only.
     */
    private static final Map<FolderTypes.Type.Values, Class> vApiType2vimFolderTypeClass =
                        Collections.unmodifiableMap(new EnumMap<FolderTypes.Type.Values, Class>(FolderTypes.Type.Values.class) {
        {
            put(FolderTypes.Type.Values.DATACENTER, Datacenter.class);
            put(FolderTypes.Type.Values.DATASTORE, Datastore.class);
            put(FolderTypes.Type.Values.HOST, ComputeResource.class);
            put(FolderTypes.Type.Values.NETWORK, Network.class);
            put(FolderTypes.Type.Values.VIRTUAL_MACHINE, VirtualMachine.class);
        }
    });

    // Folder childType string values
    private static final String VIM_COMPUTE_RESOURCE = "ComputeResource";

    private static final String VIM_DATACENTER = "Datacenter";

    private static final String VIM_DATASTORE = "Datastore";

    private static final String VIM_NETWORK = "Network";

    private static final String VIM_VIRTUAL_MACHINE = "VirtualMachine";
}
