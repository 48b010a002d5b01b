/*
 * Receives a card model when it is selected, removed, or given an integer action.
 */
package app.callbacks;

import com.melrodex.models.CardModel;

public interface CardListener {
    void onCardSelected(CardModel cardModel);
    void onCardRemoved(CardModel cardModel);
    void onCardAction(CardModel cardModel, int action);
}
