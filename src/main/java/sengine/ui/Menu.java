package sengine.ui;

import sengine.Entity;
import sengine.Universe;

/**
 * A menu is the base of UI in SEngine.<br>
 * It is just a special root in the entity hierarchy.<br>
 * All UI elements are 2d and are constructed relative to the menu(viewport).
 */
public class Menu<V extends Universe> extends Entity<V>
{
    protected MenuHandler<V, Menu<V>> handler;
    public final UIElement.Viewport viewport = new UIElement.Viewport();

    {
        // The viewport becomes this menu's child, so UI elements built on it live in the menu's
        // hierarchy.
        viewport.attach(this);
        inputEnabled = true;
    }

    public void setHandler(MenuHandler handler)
    {
	this.handler = handler;
    }

    /**
     * Menu has no end animation, so it detaches at once.
     */
    public void detachWithAnim()
    {
	detach();
    }

    public interface MenuHandler<V extends Universe, T extends Menu<V>>
    {
	void onDoneAttached(T menu, V universe);

	void onDoneDetached(T menu, V universe);
    }
}
