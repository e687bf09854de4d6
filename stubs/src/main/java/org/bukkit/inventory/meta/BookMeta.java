// Stand-in for Paper's API: meta of written and writable books.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {

    boolean hasTitle();

    Component title();

    BookMeta title(Component title);

    boolean hasAuthor();

    Component author();

    BookMeta author(Component author);

    List<Component> pages();

    BookMeta pages(List<Component> pages);

    int getPageCount();

    @Override
    BookMeta clone();
}
