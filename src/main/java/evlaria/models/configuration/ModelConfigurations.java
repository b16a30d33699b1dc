/*
 * Parses the model part of a configuration JSON into four collections: the task action list plus
 * three sparse arrays, keyed by id, for tag, task and inventory configurations. The JSON
 * constructor runs one loader per array key, each replacing its own collection, and the
 * no-argument constructor starts all four empty. Getters hand out the arrays themselves and a
 * read-only view of the actions.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.models.parsers.TaskActionsParser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sdk model configurations.
 */
public class ModelConfigurations {

    /**
     * constants:
     */
    public static final String PARAM_NAME_ACTIONS = "actions";
    public static final String PARAM_NAME_TAG_CONFIGURATIONS = "tag_configurations";
    public static final String PARAM_NAME_TASK_CONFIGURATIONS = "task_configurations";
    public static final String PARAM_NAME_INVENTORY_CONFIGURATIONS = "inventory_configurations";

    /**
     * all parsed actions.
     */
    private Collection<TaskActionItem> actions;

    /**
     * instructions by tagId.
     */
    private LongSparseArray<TagModelConfig> tagActionsConfig;

    /**
     * rules for {@link TaskModelConfig}s.
     */
    private LongSparseArray<TaskModelConfig> taskConfigurations;

    /**
     * rules for {@link InventoryModelConfig}s.
     */
    private LongSparseArray<InventoryModelConfig> inventoryActionsConfig;


    public ModelConfigurations(@NonNull JSONObject json){
        // loadActions must run first: on a missing "actions" array it calls resetToEmpty, which
        // replaces all four collections, so running it after the other loaders would discard what
        // they built.
        loadActions(json.optJSONArray(PARAM_NAME_ACTIONS));
        loadTagConfigurations(json.optJSONArray(PARAM_NAME_TAG_CONFIGURATIONS));
        loadTaskConfigurations(json.optJSONArray(PARAM_NAME_TASK_CONFIGURATIONS));
        loadInventoryConfigurations(json.optJSONArray(PARAM_NAME_INVENTORY_CONFIGURATIONS));
    }

    public ModelConfigurations(){
        resetToEmpty();
    }

    /**
     * @return all parsed actions.
     */
    @NonNull
    public Collection<TaskActionItem> getActions() {
        // The view tracks the stored collection; a later loadActions call replaces that
        // collection, so views taken before it keep showing the old one.
        return Collections.unmodifiableCollection(this.actions);
    }

    /**
     * @return instructions by tagId.
     */
    @NonNull
    public LongSparseArray<TagModelConfig> getTagActionsConfig() {
        // Returns the stored array itself, so changes made by a caller are seen by every later
        // reader.
        return tagActionsConfig;
    }


    /**
     * @return rules for {@link TaskModelConfig}s.
     */
    @NonNull
    public LongSparseArray<TaskModelConfig> getTaskConfigurations() {
        return taskConfigurations;
    }

    /**
     * @return rules for {@link InventoryModelConfig}s.
     */
    @NonNull
    public LongSparseArray<InventoryModelConfig> getInventoryActionsConfig() {
        return inventoryActionsConfig;
    }

    public final void loadActions(@Nullable JSONArray jsonActions) {
        if (jsonActions != null){
            this.actions = TaskActionsParser.parseActions(jsonActions);
        } else {
            // Resets every collection, not only the actions, so calling this with null on a loaded
            // instance clears the tag, task and inventory configurations too.
            resetToEmpty();
        }
    }

    public final void loadTagConfigurations(@Nullable JSONArray jsonTagConfigurations) {
        // A fresh array on every call means reloading replaces old entries instead of merging with
        // them.
        this.tagActionsConfig = new LongSparseArray<>();
        if (jsonTagConfigurations != null){
            for (int i = 0; i < jsonTagConfigurations.length(); i++){
                JSONObject tagAction = jsonTagConfigurations.optJSONObject(i);
                if (tagAction != null) {
                    TagModelConfig tagModelConfig = new TagModelConfig(tagAction);
                    // Entries that share a tag id overwrite each other and the last one in the
                    // array wins; elements that are not JSON objects are skipped.
                    this.tagActionsConfig.put(tagModelConfig.getTagId(), tagModelConfig);
                }
            }
        }
    }

    public final void loadTaskConfigurations(@Nullable JSONArray jsonObjectConfigurations) {
        this.taskConfigurations =  new LongSparseArray<>();
        if (jsonObjectConfigurations != null){
            for (int i = 0; i < jsonObjectConfigurations.length(); i++){
                JSONObject tagAction = jsonObjectConfigurations.optJSONObject(i);
                if (tagAction != null) {
                    ModelConfig modelConfig = new TaskModelConfig(tagAction);
                    this.taskConfigurations.put(modelConfig.getId(), (TaskModelConfig)modelConfig);
                }
            }
        }
    }

    public final void loadInventoryConfigurations(@Nullable JSONArray jsonInventoryConfigurations) {
        if (jsonInventoryConfigurations == null) {
            // Null input and an empty array both leave an empty array, sized 0 here and
            // default-sized below.
            this.inventoryActionsConfig = new LongSparseArray(0);
            return;
        }

        this.inventoryActionsConfig = new LongSparseArray<>();
        for (int i = 0 ; i < jsonInventoryConfigurations.length(); i++) {
            JSONObject inventoryAction = jsonInventoryConfigurations.optJSONObject(i);
            if (inventoryAction != null) {
                ModelConfig modelConfig = new InventoryModelConfig(inventoryAction);
                inventoryActionsConfig.put(modelConfig.getId(), (InventoryModelConfig)modelConfig);
            }
        }
    }

    /**
     * Creates new, empty instances, so arrays handed out earlier are not cleared by this call.
     */
    public final void resetToEmpty() {
        this.actions = new HashSet<>();
        this.tagActionsConfig =  new LongSparseArray<>();
        this.taskConfigurations =  new LongSparseArray<>();
        this.inventoryActionsConfig =  new LongSparseArray<>();
    }
}
