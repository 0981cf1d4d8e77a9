package oracle.sdovis.edit.session.store;

import oracle.sdovis.edit.session.EditSessionDescriptor;

/**
 * An interface to describe the operations
 * which are going to be supported by the DB[|repository]
 * (edit session store).
 */
public interface EditSessionStore
{
    /**
     * Returns null when no session matches the name and editor.
     */
    EditSessionDescriptor getEditSession(String name, String edit_user);
}
