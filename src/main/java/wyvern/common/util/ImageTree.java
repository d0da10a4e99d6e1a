/*
 * Builds a read-only Swing tree whose rows size to their content and whose leaf rows show an icon
 * taken from each node's user object. Nodes are expected to be DefaultMutableTreeNode instances; a
 * leaf whose user object is a MyJTreeUserObject is drawn with that object's icon and text, plus a
 * trailing musical note when it carries a sound path. The tree hands out one lazily built, cached
 * renderer.
 */
package wyvern.common.util;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

public class ImageTree extends JTree
{
    public ImageTree()
    {
        // The default root is a plain node labelled with the string "root".
        this(new DefaultMutableTreeNode("root"));
    }

    public ImageTree( DefaultMutableTreeNode root)
    {
        // The caller's root node becomes the model root directly, so nodes added to it belong to
        // this tree's model.
        setModel(new DefaultTreeModel(root));
        putClientProperty("JTree.lineStyle", "Angled");
        setEditable(false);
        // A row height of zero makes each row take its height from the renderer's preferred size,
        // so taller icons are not clipped.
        setRowHeight(0);
    }


    @Override
    public TreeCellRenderer getCellRenderer()
    {
        // The renderer is built on first request, and the same instance is returned on every later
        // call.
        if( myCellRenderer == null )
        {
            myCellRenderer = new ImageTreeCellRenderer();
        }

        return myCellRenderer;
    }

    ImageTreeCellRenderer myCellRenderer;

    protected static class ImageTreeCellRenderer  extends DefaultTreeCellRenderer
    {
        public ImageTreeCellRenderer()
        {
            super();
            setOpaque(true);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Let parent do setup
            Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            // Only leaves get the custom icon; branch rows keep whatever the parent call set.
            if( leaf && c instanceof JLabel )
            {
                JLabel l = (JLabel) c;
                l.setOpaque(false);

                // Get the User Object and add its icon
                Object o = ((DefaultMutableTreeNode) value).getUserObject();
                if( o instanceof MyJTreeUserObject )
                {
                    MyJTreeUserObject my = (MyJTreeUserObject) o;
                    l.setIcon(my.getIcon());

                    // if there is a mapped sound then display a musical note
                    if( my.sound != null )
                    {
                        // The parent call resets the text from the node's toString on every call,
                        // so the note never piles up; a node with text "orc" and a sound renders
                        // as "orc" followed by a space and the note.
                        l.setText(l.getText() + " " + '\u266B');
                    }

                }
            }

            return c;
        }
    }

    public static class MyJTreeUserObject
    {
        public enum EntryType
        {
            MAP, ARCH
        }

        /**
         * New entries count as ARCH until setType changes them.
         */
        private EntryType type = EntryType.ARCH;
        protected String text;
        protected Icon icon;
        protected String tooltip;
        private boolean isBuilderMode;
        private File file;
        private String sound;

        /**
         * The image is wrapped once here so every repaint reuses the same Icon. A null image is
         * rejected at construction.
         */
        public MyJTreeUserObject(String text, Image icon, String tooltip)
        {
            if( icon == null )
            {
                throw new IllegalArgumentException("'icon' cannot be null");
            }

            this.text = text;
            this.icon = new ImageIcon(icon);
            this.tooltip = tooltip;
        }

        public void setType(EntryType eType)
        {
            type = eType;
        }

        public EntryType getType()
        {
            return type;
        }

        public void setFile( File file )
        {
            this.file = file;
        }

        public File getFile()
        {
            return file;
        }

        @Override
        public String toString()
        {
            return text;
        }

        public String getText()
        {
            return text;
        }

        public void setText(String newText)
        {
            text = newText;
        }

        public Icon getIcon()
        {
            return icon;
        }

        public String getToolTipText()
        {
            return tooltip;
        }

        public void setTooltipText(String text)
        {
            this.tooltip = text;
        }

        public void setBuilderMode()
        {
            this.isBuilderMode = true;
        }

        public void setBuilderMode(boolean builder)
        {
            this.isBuilderMode = builder;
        }

        public boolean isBuilderMode()
        {
            return isBuilderMode;
        }

        /**
         * A non-null path is what makes the renderer append the musical note; setting null drops
         * it on the next repaint.
         */
        public void setSound( String path )
        {
            sound = path;
        }

        public String getSound()
        {
            return sound;
        }
    }
}
