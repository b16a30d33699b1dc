package evlaria.actions

/**
 * Submits a filled form for the task, waypoint or inventory item that [ActionData] names.
 */
interface ActionSubmitter {
    fun submitForm(formData: FormData, actionData: ActionData)
}
