/*
 * Editable drop-down of discovered databases, each shown as "name (id)", which also accepts a raw
 * id typed by hand. getSelectedId and setSelectedId convert between combo state and a database id
 * using the parallel databases list. Refills suppress change callbacks and then fire one.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.ui.views;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter.DatabaseChoice;

final class CloudflareD1DatabaseSelector extends Composite {
    private final Combo combo;
    private final Runnable onChange;
    /**
     * Index-aligned with the combo items, and empty until setDatabases is called.
     */
    private List<DatabaseChoice> databases = List.of();
    private boolean updating;

    CloudflareD1DatabaseSelector(Composite parent, Runnable onChange) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        setLayout(new FillLayout());

        combo = new Combo(this, SWT.DROP_DOWN);
        combo.setVisibleItemCount(15);
        combo.addListener(SWT.Selection, event -> notifyChanged());
        // Modify events fire on typing as well, so hand-entered ids also trigger the callback.
        combo.addModifyListener(event -> notifyChanged());
    }

    /**
     * Resolves in order: selected index, then exact display text, then raw trimmed text. With the
     * item "prod (abc)", typing "prod (abc)" gives "abc", while typing "xyz" gives "xyz".
     */
    String getSelectedId() {
        int index = combo.getSelectionIndex();
        if (index >= 0 && index < databases.size()) {
            return databases.get(index).id();
        }
        String text = combo.getText().trim();
        for (DatabaseChoice database : databases) {
            if (displayName(database).equals(text)) {
                return database.id();
            }
        }
        return text;
    }

    /**
     * An id not found in the list is kept as free text, and with an empty list every id takes this
     * path.
     */
    void setSelectedId(String id) {
        for (int index = 0; index < databases.size(); index++) {
            if (databases.get(index).id().equals(id)) {
                combo.select(index);
                return;
            }
        }
        combo.setText(id);
    }

    void setDatabases(List<DatabaseChoice> choices) {
        // Captured before the list and items are replaced, while the current index still points
        // into the old list.
        String previousId = getSelectedId();
        updating = true;
        try {
            databases = List.copyOf(choices);
            combo.setItems(choices.stream()
                    .map(CloudflareD1DatabaseSelector::displayName)
                    .toArray(String[]::new));
            setSelectedId(previousId);
            // The first item is picked only when nothing was chosen before and the list is not
            // empty. A previously typed id that is not in the list stays as text.
            if (combo.getSelectionIndex() < 0 && previousId.isBlank() && !choices.isEmpty()) {
                combo.select(0);
            }
        } finally {
            updating = false;
        }
        // One callback for the whole refill instead of one per internal combo change.
        notifyChanged();
    }

    private static String displayName(DatabaseChoice database) {
        // getSelectedId matches typed text against this exact format.
        return database.name() + " (" + database.id() + ")";
    }

    private void notifyChanged() {
        if (!updating) {
            onChange.run();
        }
    }
}
