// The value at a path such as "task.title" or "way_point.customer.name" in the serialized task
// ({"task", "way_point", "task_inventory"}), or null when the path leads nowhere.
function getTaskPropertiesWithQueryString(taskJson, query) {
    var value = JSON.parse(taskJson);
    var keys = String(query).trim().replace(/\[(\w+)\]/g, '.$1').split('.');
    for (var i = 0; i < keys.length && value != null; i++) {
        if (keys[i] !== '') value = value[keys[i]];
    }
    return value === undefined ? null : value;
}
