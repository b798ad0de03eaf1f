/*
 * Observable that holds the name of the last changed config file; setStatus marks it changed
 * first, so notifyObservers really notifies.
 */
package app.hotupdate;

import java.util.Observable;

public class UpdateObservable extends Observable {
    public String status;

    public void setStatus(String status) {
        this.status = status;
        setChanged();
        notifyObservers();
    }
}
