package app.callbacks;

/**
 * Utility para comprobaciones de estado del ítem.
 */
public final class ViewStateUtils {

    /**
     * Indica si el ítem en la posición especificada es seleccionable.
     * Siempre devuelve false.
     *
     * @param callback  callback del ítem (no usado)
     * @param position  posición del ítem
     * @return false
     */
    public static boolean isSelectable(ItemActionCallback callback, int position) {
        // The callback's isItemSelected and isEditMode are never consulted, so edit mode cannot
        // change the answer.
        return false;
    }
}
