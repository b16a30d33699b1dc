package evlaria.controllers

import androidx.annotation.VisibleForTesting
import androidx.collection.LongSparseArray

import evlaria.content.ResultCallback
import evlaria.content.TaskActionRuleEvaluator
import evlaria.logging.BringgLog
import evlaria.models.DoneQuestion
import evlaria.models.Scan
import evlaria.models.User
import evlaria.models.configuration.Configuration
import evlaria.models.configuration.TagModelConfig
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.configuration.TaskModelConfig
import evlaria.models.configuration.task_cancel.TaskCancelConfig
import evlaria.models.configuration.task_cancel.TaskCancelType
import evlaria.models.enums.ActionRule
import evlaria.models.enums.NoteType
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.util.annotations.Mockable

/**
 * Manages the list of all available task actions for the driver.
 */
@Mockable
open class TaskActionsProvider(
  private val configProvider: ConfigProvider,
  private val localUserProvider: LocalUserProvider) {

  /**
   * findTaskActionInConfiguration moves from TASK_LEVEL to TASK_CONFIGURATION_LEVEL to
   * TAG_CONFIGURATION_LEVEL and never back, which keeps its recursion finite. Any other value
   * makes it return null.
   */
  companion object {
    // configuration type levels used while resolving rules between the task and the configuration data
    const val TASK_CONFIGURATION_LEVEL = 1
    const val TAG_CONFIGURATION_LEVEL = 2
    const val TASK_LEVEL = 3
  }

  val TAG: String = TaskActionsProvider::class.java.simpleName

  // Titles of the browser actions opened, per waypoint id
  @VisibleForTesting
  val isBrowserOpenedMap = LongSparseArray<MutableSet<String>>()

  /**
   * Returns a collection of [TaskActionItem] that are available for the task.
   * @param task The selected task to retrieve task actions from.
   */
  private fun resolveActions(task: Task): MutableSet<TaskActionItem> {
    // Actions set on the task win outright and are returned without resolving fallback rules. The
    // configuration lookups below run only when the task has none, in the order task
    // configuration, tag configuration, configuration.
    if (task.actions.isNotEmpty()) {
      return LinkedHashSet(task.actions)
    }

    val configuration = this.configProvider.configuration

    // Search for task level actions
    val taskModelAction: TaskModelConfig? = configuration.taskActionsConfig[task.taskConfigurationId]

    if (taskModelAction != null) {
      return LinkedHashSet(this.filterActionsByConfigLevel(
        configuration,
        task,
        taskModelAction.taskActionList,
        TASK_CONFIGURATION_LEVEL // the configuration level the rules are resolved from
      ))
    }

    // Search for tag level actions
    val tagModelAction: TagModelConfig? = configuration.tagActionsConfig[task.tagId]

    if (tagModelAction != null) {
      return LinkedHashSet(this.filterActionsByConfigLevel(
        configuration,
        task,
        tagModelAction.taskActionList,
        TAG_CONFIGURATION_LEVEL // the configuration level the rules are resolved from
      ))
    }

    return LinkedHashSet(configuration.taskActions)
  }

  /**
   * Filter actions and return them with their original rule
   * or by the default rule from the target level (task or configuration)
   * in case of 'DEFAULT_FROM_CONFIGURATION'
   */
  private fun filterActionsByConfigLevel(
    config: Configuration, task: Task,
    actions: Collection<TaskActionItem>,
    currentConfigurationType: Int
  ): MutableList<TaskActionItem> {
    val foundActionsLegit = mutableListOf<TaskActionItem>()

    for (action in actions) {
      if (findTaskActionInConfiguration(config, action, task, currentConfigurationType) != null) {
        // This only checks that a resolution exists, and the resolved item is discarded. Example:
        // a task configuration action with the fallback rule, held as MANDATORY_BEFORE_CHECKOUT in
        // the tag configuration, stays in the result with the fallback rule.
        foundActionsLegit.add(action) // add the task action item with its original rule
      }
    }

    return foundActionsLegit
  }

  /**
   * Validates if [TaskActionItem] is applicable for the given [Task] and target [Waypoint].
   */
  private fun isActionApplicable(task: Task, it: TaskActionItem, targetWayPoint: Waypoint): Boolean {
    if (!this.isValidActionByTaskTypeId(task.taskTypeId, it.taskTypeId)) {
      return false
    }

    if (!this.isValidActionByWayPointType(task, targetWayPoint, it.wayPointType)) {
      return false
    }

    // Dropped whatever its rule, so it appears in no list built from this check.
    if (TaskAction.TAKE_TIP == it.taskAction && !task.isTipEnabled) {
      BringgLog.warn(TAG, "tip action configured with task tip disabled, action ignored")
      return false
    }

    return true
  }

  /**
   * Checks if the task has actions that are applicable to the waypoint and returns the filtered actions.
   * This will filter out all actions that are NOT top level.
   *
   * @param targetWayPoint The target [Waypoint] for which the actions should be filtered.
   * @param task The [Task] to which the [Waypoint] belongs.
   * @param callback Receives the [TaskActionItem] objects that are applicable to the given [Waypoint].
   */
  open fun getTopLevelActions(targetWayPoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
    // Filtering happens on the rules before applyRuleUpdates runs.
    val actions = getAllActionsWithUpdatedRules(targetWayPoint, task)
      .filterTo(LinkedHashSet()) { it.isTopLevel }

    return TaskActionRuleEvaluator.applyRuleUpdates(task.id, targetWayPoint.id, actions, callback)
  }

  /**
   * Returns the list of actions to display to the driver right after the check-in is done.
   * Only actions marked with [TaskActionItem.promptDriverAfterCheckIn] will be returned.
   */
  open fun getActionsForAfterCheckInPrompt(targetWayPoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
    val fittingActions = getAllActionsWithUpdatedRules(targetWayPoint, task)
      .filterTo(LinkedHashSet()) { it.promptDriverAfterCheckIn }

    return TaskActionRuleEvaluator.applyRuleUpdates(task.id, targetWayPoint.id, fittingActions, callback)
  }

  /**
   * Returns the list of top level start task actions.
   */
  open fun getStartTaskTopLevelActions(task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
    val currentWaypoint = task.getCurrentWayPoint()

    // A missing current waypoint yields an empty result instead of an exception.
    if (currentWaypoint == null) {
      BringgLog.error(TAG, "can't get start task actions, currentWaypoint is not set on taskId=${task.id}")
      return callback.onResult(emptySet())
    }

    // Filtering uses the rules as they are before applyRuleUpdates, so an update cannot bring back
    // an action dropped here.
    return getAllActionsWithUpdatedRules(currentWaypoint, task)
      .filter { it.isTopLevel && it.rule.isBeforeStartTaskAction }
      .run { TaskActionRuleEvaluator.applyRuleUpdates(task.id, currentWaypoint.id, this, callback) }
  }

  open fun getAllActionsWithUpdatedRules(targetWayPoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
    val actions = resolveActions(task)
      .filterTo(LinkedHashSet()) { this.isActionApplicable(task, it, targetWayPoint) }
      .toSet()

    TaskActionRuleEvaluator.applyRuleUpdates(task.id, targetWayPoint.id, actions, callback)
  }

  /**
   * Returns a list of all task actions matching the [targetWayPoint] supplied.
   *
   * The method examines the task actions resolved for the [task] to determine which of them are
   * applicable to the supplied [targetWayPoint], based on their task type, waypoint type and the task's tip setting.
   *
   * @param targetWayPoint The waypoint for which task actions should be retrieved.
   * @param task The task containing the waypoint.
   * @return The available actions for the provided [targetWayPoint].
   */
  @VisibleForTesting
  open fun getAllActionsWithUpdatedRules(targetWayPoint: Waypoint, task: Task): Collection<TaskActionItem> {
    // No rule updates are applied here; callers pass the result through TaskActionRuleEvaluator
    // themselves.
    val actions = resolveActions(task)
      .filter { this.isActionApplicable(task, it, targetWayPoint) }
      .toMutableList()

    return actions.toSet()
  }

  /**
   * As task type of task action can be null (meaning applicable to all)
   * we must verify it against the Task
   */
  @VisibleForTesting
  open fun isValidActionByTaskTypeId(taskTypeIdOfTask: Int?, taskTypeIdOfAction: Int?): Boolean {
    // A null type on either side matches every task. Example: types 1 and 1 match, 1 and 2 do not.
    if (taskTypeIdOfTask != null && taskTypeIdOfAction != null) {
      return taskTypeIdOfAction == taskTypeIdOfTask
    }

    //if taskTypeId is null - action is applicable for all task types
    return true
  }

  @VisibleForTesting
  open fun isValidActionByWayPointType(task: Task, wayPoint: Waypoint, wayPointType: Int): Boolean {
    // Any value outside 1 to 5 makes the action never applicable.
    return when (wayPointType) {
      1 -> true // any waypoint
      2 -> task.isFirst(wayPoint.id)
      3 -> task.isLast(wayPoint.id)
      4 -> task.isCustomerWayPoint(wayPoint.id)
      5 -> task.isWarehouseWayPoint(wayPoint.id)
      else -> false
    }
  }

  /**
   * Resolves a [TaskActionItem] whose rule is DEFAULT_FROM_CONFIGURATION by searching it on the next
   * configuration level, recursively, until the configuration level task actions are reached.
   */
  @VisibleForTesting
  open fun findTaskActionInConfiguration(config: Configuration, taskActionItem: TaskActionItem, task: Task, currentConfigurationType: Int): TaskActionItem? {
    // Not a fallback rule - return it as is
    if (taskActionItem.rule != ActionRule.DEFAULT_FROM_CONFIGURATION) {
      return taskActionItem
    }

    // Each branch searches one level beyond currentConfigurationType and recurses with that level.
    // Resolution goes task, then task configuration, then tag configuration, then the
    // configuration actions, and ends after at most three steps. A missing level yields null
    // instead of being skipped: a task whose tag has no tag configuration never reaches the
    // configuration level actions.
    var foundItem: TaskActionItem?

    when (currentConfigurationType) {
      TASK_LEVEL -> {
        // Look up the action in the task configuration, then continue from the task configuration level
        val taskModelConfig: TaskModelConfig? = config.taskActionsConfig?.get(task.taskConfigurationId)

        foundItem = this.findAction(taskActionItem, taskModelConfig?.taskActionList)

        foundItem?.let {
          return findTaskActionInConfiguration(config, it, task, TASK_CONFIGURATION_LEVEL)
        }

        return null
      }

      TASK_CONFIGURATION_LEVEL -> {
        // Look up the action in the tag configuration, then continue from the tag configuration level
        val tagModelConfig: TagModelConfig? = config.tagActionsConfig?.get(task.tagId)

        foundItem = this.findAction(taskActionItem, tagModelConfig?.taskActionList)

        foundItem?.let {
          return this.findTaskActionInConfiguration(config, it, task, TAG_CONFIGURATION_LEVEL)
        }

        return null
      }

      // The item found here is returned without further resolution, even if its own rule is
      // DEFAULT_FROM_CONFIGURATION.
      TAG_CONFIGURATION_LEVEL -> {
        // Resolve the action against the configuration level task actions
        return this.findAction(taskActionItem, config.taskActions)
      }

      else -> {
        return null
      }
    }
  }

  @VisibleForTesting
  open fun findAction(
    taskActionItem: TaskActionItem,
    actions: Collection<TaskActionItem>?
  ): TaskActionItem? {
    // Matches by equality but returns the element from the list, so the caller receives the rule
    // configured at that level rather than the rule it searched with.
    return actions?.takeIf { it.isNotEmpty() }
      ?.firstOrNull { it == taskActionItem }
  }

  /**
   * Gets all the remaining mandatory actions that are left for the driver to complete the waypoint.
   * @param targetWayPoint The target [Waypoint] for which the mandatory actions should be retrieved.
   * @param task The [Task] to which the [Waypoint] belongs.
   * @param callback Receives the [TaskActionItem] objects that are remaining and mandatory for the driver to
   * complete the given [Waypoint].
   */
  open fun getRemainingMandatoryWaypointActions(targetWayPoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
    val returnedItems: Collection<TaskActionItem>

    // Cluster tasks collect nothing here, but getRemainingActions still runs and can add the
    // inventory approval placeholder.
    if (task.isCluster) {
      returnedItems = emptyList()
    } else {
      // Top level action that have updated rules
      val topLevelActions = getAllActionsWithUpdatedRules(targetWayPoint, task)

      // Mandatory actions collected from the task, its configuration levels and the waypoint
      val mandatoryActions: MutableSet<TaskActionItem> = mutableSetOf()

      val config = this.configProvider.getConfiguration()

      // Get all actions from config
      val allActions = config.taskActions
      // Mandatory or dynamic top-level actions on configuration level,
      // used when neither the task nor its task or tag configuration define actions
      val mandatoryFallback: MutableList<TaskActionItem> = mutableListOf()

      allActions.forEach {
        // Dynamic actions are kept even when they are not mandatory. Only those whose updated rule
        // is mandatory pass the filter in the callback below.
        if (it.isTopLevel && (it.rule.isMandatory || it.isDynamic)) {
          mandatoryFallback.add(it)
        }
      }

      val actions = task.actions

      val taskActionsConfigurationList = config.taskActionsConfig
      val tagActionsConfigurationList = config.tagActionsConfig

      // standard case - should get task level actions
      if (actions.isNotEmpty()) {
        val mandatoryTaskActions = getRulesByTaskActionList(actions, config, task, TASK_LEVEL)

        if (mandatoryTaskActions != null) {
          mandatoryActions.addAll(mandatoryTaskActions)
        }
      } // task action configuration rules ( config from the server )
      else if (taskActionsConfigurationList[task.taskConfigurationId] != null) {
        val taskConfigurationId = task.taskConfigurationId
        val taskModelConfig = taskConfigurationId
          .let { taskActionsConfigurationList[it] }
          .run { this as TaskModelConfig? }

        val newMandatory: Set<TaskActionItem>?

        if (taskModelConfig != null) {
          newMandatory = getRulesByTaskActionList(taskModelConfig.taskActionList, config, task, TASK_CONFIGURATION_LEVEL)
        } else {
          newMandatory = setOf()
        }

        if (newMandatory != null) {
          mandatoryActions.addAll(newMandatory)
        }
      } // tag action configuration rules ( config from the server )
      else if (tagActionsConfigurationList[task.tagId] != null) {
        val newMandatory: Set<TaskActionItem>?

        val tagId = task.tagId
        val tagModelConfig = tagActionsConfigurationList[tagId] as TagModelConfig?

        if (tagModelConfig != null) {
          newMandatory = getRulesByTaskActionList(tagModelConfig.taskActionList, config, task, TAG_CONFIGURATION_LEVEL)
        } else {
          newMandatory = setOf()
        }

        if (newMandatory != null) {
          mandatoryActions.addAll(newMandatory)
        }
      } else {
        mandatoryActions.addAll(mandatoryFallback)
      }

      // Apply the waypoint level mandatory and non mandatory rules
      mandatoryActions.addAll(targetWayPoint.mandatoryRulesSet)
      // The non-mandatory set is removed after the mandatory set is added, so an action the
      // waypoint lists in both ends up excluded.
      targetWayPoint.nonMandatoryRulesSet?.let {
        mandatoryActions.removeAll(it.toSet())
      }

      // Keep only top level mandatory actions that are applicable to the task and waypoint
      val filteredMandatoryActionItems: MutableList<TaskActionItem> = ArrayList()
      for (taskActionItem in mandatoryActions) {
        if (taskActionItem.isTopLevel && this.isActionApplicable(task, taskActionItem, targetWayPoint)) {
          filteredMandatoryActionItems.add(taskActionItem)
        }
      }

      // Top level actions come first, followed by the mandatory ones not already present
      val visibleActions = topLevelActions + filteredMandatoryActionItems
      // topLevelActions is not filtered by isTopLevel, so the filter happens here. The
      // LinkedHashSet keeps the top level actions first and drops the later duplicates.
      val visibleTopLevelActions = LinkedHashSet<TaskActionItem>()

      for (visibleAction in visibleActions) {
        if (visibleAction.isTopLevel) {
          visibleTopLevelActions.add(visibleAction)
        }
      }

      returnedItems = visibleTopLevelActions
    }

    TaskActionRuleEvaluator.applyRuleUpdates(task.id, targetWayPoint.id, returnedItems, object: ResultCallback<Collection<TaskActionItem>> {
      override fun onResult(result: Collection<TaskActionItem>) {
        // Rules may change in applyRuleUpdates, so mandatory status is checked on the updated
        // items.
        val mandatoryActionsToProvideDriver = result
          .filter { it.rule.isMandatory }
          .toMutableList()

        val remainingActions = getRemainingActions(targetWayPoint, task, mandatoryActionsToProvideDriver, true)
        callback.onResult(remainingActions)
      }
    })
  }

  /**
   * Resolves the mandatory actions and the reason id for canceling a task.
   *
   * @param user The current user.
   * @param task The task to be canceled
   * @param reason The cancellation reason.
   * @param callback Receives the reason id and the mandatory actions that need to be completed before canceling the task.
   */
  open fun getMandatoryActionsAndReasonIdForCancelTask(
    user: User?,
    task: Task,
    reason: String,
    config: Configuration,
    callback: ResultCallback<Pair<Int, Collection<TaskActionItem>>>
  ) {
    val taskType = task.pickupDropOffType
    val tagId = task.tagId

    val actions: MutableSet<TaskActionItem> = mutableSetOf()

    var reasonId = -1
    // check if tag contain cancelReason in configuration
    if (tagId != 0L) {
      actions.addAll(config.getMandatoryActionsForTagCancelReason(reason, tagId))
      reasonId = config.getReasonId(tagId, reason)
    }

    if (reasonId == -1) {
      if (taskType == null) {
        reasonId = config.getDefaultReasonId(reason)
        actions.addAll(config.getDefaultTaskCancelMandatoryActions(reason))
      } else {
        // if didn't set reason for specific tag - determine by task type
        val option: TaskCancelType = TaskCancelConfig.getCancelOptionForTaskType(taskType)

        reasonId = config.getReasonId(reason, option)
        val mandatoryActionsIds: Set<TaskActionItem> = config
          .getMandatoryActionsForCancelReason(reason, option)
        actions.addAll(mandatoryActionsIds)
      }
    }

    TaskActionRuleEvaluator.applyRuleUpdates(task.id, task.currentWayPointId, actions, object : ResultCallback<Collection<TaskActionItem>> {
      override fun onResult(result: Collection<TaskActionItem>) {
        // Throws when the task has no current waypoint.
        val currentWayPoint = task.currentWayPoint!!

        // checkWaypointRules is false, so cancelling never adds the inventory approval placeholder
        // and returns nothing when no action is mandatory.
        val actions = getRemainingActions(currentWayPoint, task, result, false)
        callback.onResult(Pair(reasonId, actions))
      }
    })
  }

  /**
   * Returns the subset of task actions that need to be done at the waypoint.
   */
  open fun getRemainingActions(
    targetWayPoint: Waypoint, task: Task,
    totalMandatoryActions: Collection<TaskActionItem>,
    checkWaypointRules: Boolean
  ): Set<TaskActionItem> {

    // Only applies when checkWaypointRules is set. It stops the early return so the inventory
    // check below still runs when no action is mandatory.
    val shouldMustApprove: Boolean = checkWaypointRules && (targetWayPoint.isMustApproveInventory
      || (task.isCluster && (task.hasInventoryWithApprovalRequired() || this.configProvider.configuration.isMandatoryClusterFinish)))

    // If no mandatory actions and no inventory approval is required return empty set
    if (totalMandatoryActions.isEmpty() && !shouldMustApprove) {
      return emptySet()
    }

    val containsNotes = LinkedHashSet<TaskActionItem>()
    val remainingActionItems = LinkedHashSet<TaskActionItem>()

    val noteActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_NOTE))
    val formActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.FORM))
    val takePictureActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_PICTURE))
    val takeSignature = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_SIGNATURE))
    val scanActionsRequired = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_SCAN))
    val takePaymentActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_PAYMENT))
    val takeTipActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_TIP))
    val takeCashActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.TAKE_CASH))
    val openiFrameActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.OPEN_IFRAME))
    val askQuestionActions = HashSet(TaskActionItem.getItemsByTaskAction(totalMandatoryActions, TaskAction.ASK_QUESTION))
    val editInventoryActionsRequired = TaskActionItem.getItemsByTaskAction(
      totalMandatoryActions,
      TaskAction.EDIT_INVENTORY
    )

    // Get all the notes that are added and add them to the contain list and remove them from the find list
    val notes = targetWayPoint.getNotes()

    for (note in notes) {
      // Only the current user's notes outside inventory count. Each note satisfies at most one
      // action of its type, matched by actionId. Removing the matched action stops a second note
      // from satisfying it again.
      if (note.isMyNote(this.localUserProvider.getCurrentUser()) && !note.belongsToInventory()) {
        if (note.type == NoteType.TEXT && noteActions.isNotEmpty()) {
          val item = noteActions.firstOrNull { it.id == note.actionId }

          if (item != null) {
            containsNotes.add(item)
            noteActions.remove(item)
          }
        } else if (note.type == NoteType.FORM && formActions.isNotEmpty()) {
          val item = formActions.firstOrNull { it.id == note.actionId }

          if (item != null) {
            containsNotes.add(item)
            formActions.remove(item)
          }
        } else if (note.type == NoteType.PHOTO && takePictureActions.isNotEmpty()) {
          val item = takePictureActions.firstOrNull { it.id == note.actionId }

          if (item != null) {
            containsNotes.add(item)
            takePictureActions.remove(item)
          }
        } else if (note.type == NoteType.SIGNATURE && takeSignature.isNotEmpty()) {
          val item = takeSignature.firstOrNull { it.id == note.actionId }

          if (item != null) {
            containsNotes.add(item)
            takeSignature.remove(item)
          }
        }
      }
    }

    // Match scan actions against the task level scans and the waypoint scan result
    if (scanActionsRequired.isNotEmpty()) {
      // Each task scan satisfies at most one action, matched by its own actionId or by the
      // waypoint scanResult's actionId. With no task scans, the waypoint scanResult is never
      // checked.
      for (scan in task.scans) {
        val scanResult: Scan? = targetWayPoint.scanResult

        val item = scanActionsRequired.firstOrNull { it.id == scan.actionId || (scanResult != null && it.id == scanResult.actionId) }

        if (item != null) {
          containsNotes.add(item)
          scanActionsRequired.remove(item)
        }
      }
    }

    // Waypoint is marked as paid
    if (takePaymentActions.isNotEmpty() && targetWayPoint.isPaid) {
      // isPaid satisfies a single payment action, whichever the HashSet yields first. The same
      // flag also satisfies the cash action below.
      containsNotes.add(takePaymentActions.first())
    }

    // Waypoint is tip collected
    if (takeTipActions.isNotEmpty() && targetWayPoint.isTipCollected) {
      containsNotes.add(takeTipActions.first())
    }

    // Waypoint is marked as paid with cash
    if (takeCashActions.isNotEmpty() && targetWayPoint.isPaid) {
      containsNotes.add(takeCashActions.first())
    }

    if (openiFrameActions.isNotEmpty()) {
      // Browser actions are matched by title against the titles recorded through
      // updateBrowserOpened for this waypoint id.
      if (isBrowserOpenedMap.get(targetWayPoint.id) != null) {
        for (taskAction in openiFrameActions) {
          val actions = isBrowserOpenedMap.get(targetWayPoint.id)

          if (actions != null && actions.contains(taskAction.title)) {
            containsNotes.add(taskAction)
          }
        }
      }
    }

    if (askQuestionActions.isNotEmpty()) {
      for (action in askQuestionActions) {
        if (targetWayPoint.isQuestionDone(DoneQuestion(action.id, null, targetWayPoint.id))) {
          containsNotes.add(action)
        }
      }
    }

    // True when the waypoint has no unapproved inventory, or when scanning any item is allowed and
    // some inventory is approved.
    val shouldScan: Boolean = (configProvider.configuration.allowScanAny() && targetWayPoint.hasApprovedInventory())
      || !targetWayPoint.hasUnApprovedInventory()

    // Inventory needs no further approval at the waypoint
    if (editInventoryActionsRequired.isNotEmpty() && shouldScan) {
      containsNotes.addAll(editInventoryActionsRequired)
    }

    // adding must approve mandatory action if it was not already added
    if (shouldMustApprove && !shouldScan && editInventoryActionsRequired.isEmpty()) {
      BringgLog.error(TAG, "adding must approve mandatory action for taskId=${task.id}, waypointId=${targetWayPoint.id}")

      // placeholder action with a dummy id so the driver knows the inventory must be approved
      remainingActionItems.add(TaskActionItem(-12345, TaskAction.EDIT_INVENTORY, ActionRule.MANDATORY_BEFORE_CHECKOUT))
    }

    // Compare between total actions and checked actions
    for (taskAction in totalMandatoryActions) {
      if (!containsNotes.contains(taskAction)) {
        remainingActionItems.add(taskAction)
      }
    }

    // Clean-up TAKE_TIP on isTipEnabled check
    val tipAction = TaskActionItem.getItemsByTaskAction(remainingActionItems, TaskAction.TAKE_TIP)

    // Repeats the tip check from isActionApplicable for actions that never passed through it, such
    // as cancel actions.
    if (tipAction.isNotEmpty() && !task.isTipEnabled) {
      remainingActionItems.removeAll(tipAction)
    }

    return remainingActionItems
  }

  open fun updateBrowserOpened(wayPointId: Long, title: String) {
    // The set is created on first use, and a repeated title is stored once.
    if (this.isBrowserOpenedMap.get(wayPointId) == null) {
      this.isBrowserOpenedMap.put(wayPointId, HashSet())
    }

    val actions = this.isBrowserOpenedMap.get(wayPointId) as MutableSet<String>
    actions.add(title)
    this.isBrowserOpenedMap.put(wayPointId, actions)
  }

  @VisibleForTesting
  open fun getRulesByTaskActionList(
    actionList: Collection<TaskActionItem>,
    config: Configuration,
    task: Task,
    currentConfigurationType: Int
  ): Set<TaskActionItem>? {
    // Keeps MANDATORY_BEFORE_CHECKOUT and USE_RULE_FACTORY items. Fallback items are kept only
    // when their resolution exists and is not ALLOWED. The kept item is the original one, not the
    // resolved one.
    val result = LinkedHashSet(actionList)

    val it = result.iterator()

    while (it.hasNext()) {
      val current = it.next()

      // Keep only mandatory, fallback and rule factory actions
      if (current.rule == ActionRule.MANDATORY_BEFORE_CHECKOUT
        || current.rule == ActionRule.DEFAULT_FROM_CONFIGURATION
        || current.rule == ActionRule.USE_RULE_FACTORY
      ) {
        // Fallback rule - resolve it on the configuration levels and drop it when not found or only allowed
        if (current.rule == ActionRule.DEFAULT_FROM_CONFIGURATION) {
          val foundItem = findTaskActionInConfiguration(config, current, task, currentConfigurationType)
          if (foundItem == null || foundItem.rule == ActionRule.ALLOWED) {
            it.remove()
          }
        }
      } else {
        // not mandatory rule - removing it
        it.remove()
      }
    }

    return result
  }
}
