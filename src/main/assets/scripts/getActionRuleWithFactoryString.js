// The action rule id that a rule factory, an expression over task, way_point and task_inventory,
// gives for the serialized task, as a string; null when it gives none.
function getActionRuleWithFactoryString(taskJson, factoryString) {
    var data = JSON.parse(taskJson);
    var rule = new Function('task', 'way_point', 'task_inventory', 'return (' + factoryString + ');')(
        data.task, data.way_point, data.task_inventory);
    return rule == null ? null : String(rule);
}
