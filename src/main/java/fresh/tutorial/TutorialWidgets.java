package fresh.tutorial;

import java.awt.Point;
import java.util.Arrays;
import java.util.Locale;

import net.runelite.api.Client;
import net.runelite.api.MenuAction;
import net.runelite.api.NPC;
import net.runelite.api.widgets.Widget;

import ub.api.Dialogues;
import ub.api.DirectWidgets;
import ub.api.Mouse;
import ub.api.UbApi;
import ub.api.Widgets;
import ub.log.UbLog;

public final class TutorialWidgets {
    private TutorialWidgets() {
    }

    public static boolean enterDisplayName(String value) {
        Client client = UbApi.client();
        if (client == null || value == null || value.isEmpty() || value.length() > 12
                || !value.matches("[A-Za-z0-9 _-]+"))
            return false;
        return UbApi.call(() -> {
            Widget prompt = client.getWidget(36569090);
            Widget field = client.getWidget(36569095);
            if (prompt == null || prompt.isHidden() || field == null || field.isHidden())
                return false;
            client.setVarcStrValue(436, value);
            return value.equals(client.getVarcStrValue(436));
        });
    }

    private static final String[] TABS = { "combat options", "skills", "quest list", "inventory", "worn equipment",
            "prayer",
            "magic", "group and friends chat", "account management", "logout", "emotes", "settings" };
    private static final int[][] TAB_IDS = { { 35913792, 35913793, 35913794, 35913795, 35913796, 35913797, 35913798,
            35913776, 35913777, 35913779, 35913781, 35913780 }, { 10551355, 10551356, 10551357, 10551358, 10551359,
                    10551360, 10551361, 10551339, 10551340, 10551342, 10551344, 10551343 }, { 10747956, 10747957,
                            10747958, 10747959, 10747960, 10747961, 10747962, 10747942, 10747943, 10747938, 10747946,
                            10747945 } };

    public static boolean tab(int index) {
        if (index < 0 || index >= TABS.length)
            return false;
        Client client = UbApi.client();
        if (client == null)
            return false;
        for (int[] ids : TAB_IDS) {
            Widget widget = client.getWidget(ids[index]);
            if (widget != null && !widget.isHidden() && Widgets.hasAction(widget, TABS[index])
                    && click(widget, TABS[index]))
                return true;
        }
        return false;
    }

    public static boolean action(String label) {
        if ("View equipment stats".equalsIgnoreCase(label))
            return click(25362433, label);
        if ("Friends List".equalsIgnoreCase(label))
            for (int id : new int[] { 35913778, 10551341, 10747944 })
                if (click(id, label))
                    return true;
        return false;
    }

    public static boolean closeEquipment() {
        return DirectWidgets.clickWithin(5505027, "Close");
    }

    public static boolean closePoll() {
        return click(60817412, "Close");
    }

    public static boolean click(int id, String action) {
        Client client = UbApi.client();
        return client != null && click(client.getWidget(id), action);
    }

    private static volatile long directContinueAt;
    private static volatile String directContinueLine = "";

    public static boolean continueLine() {
        Client client = UbApi.client();
        if (client == null)
            return false;
        Widget candidate = null;
        for (int id : new int[] { 15138821, 14221317, 3932166, 15007748, 60489732, 720900, 15269891, 10616876 }) {
            Widget widget = client.getWidget(id);
            if (widget != null && !widget.isHidden() && realContinue(widget.getText())) {
                candidate = widget;
                break;
            }
        }
        if (candidate == null || candidate.isHidden())
            return false;
        Widget finalWidget = candidate;
        int widgetId = candidate.getId();
        int childIndex = candidate.getIndex();
        String line = widgetId + "/" + childIndex + "/" + plain(candidate.getText());
        long now = System.currentTimeMillis();
        // The same line still showing after a direct continue means it was ignored
        if (directContinueAt != 0 && now - directContinueAt >= 1_500 && line.equals(directContinueLine)) {
            directContinueAt = 0;
            directContinueLine = "";
            UbLog.script("Tutorial direct Continue id=" + widgetId + " child=" + childIndex
                    + " was ignored - falling back to Dialogues.clickContinue");
            Dialogues.clickContinue();
            return true;
        }
        if (Mouse.ready()) {
            Point point = Mouse.canvas(candidate);
            if (point != null)
                Mouse.move(point);
        }
        Boolean clicked = UbApi.call(() -> {
            Client live = UbApi.client();
            if (live == null || finalWidget.isHidden())
                return false;
            Widget current = live.getWidget(widgetId);
            if (current == null || childIndex < 0 && current != finalWidget)
                return false;
            if (childIndex >= 0 && current != finalWidget && current.getChild(childIndex) != finalWidget)
                return false;
            if (!realContinue(finalWidget.getText()))
                return false;
            live.menuAction(childIndex, widgetId, MenuAction.WIDGET_CONTINUE, 0, -1, "Continue", "");
            UbLog.script("Tutorial direct Continue id=" + widgetId + " child=" + childIndex);
            return true;
        });
        if (Boolean.TRUE.equals(clicked)) {
            directContinueAt = now;
            directContinueLine = line;
        }
        return Boolean.TRUE.equals(clicked);
    }

    public static String nameStatus() {
        Client client = UbApi.client();
        if (client == null)
            return "";
        Widget widget = client.getWidget(36569101);
        return widget == null || widget.isHidden() ? "" : plain(widget.getText());
    }

    private static String plain(String value) {
        return value == null ? ""
                : value.replaceAll("<[^>]+>", "")
                        .replace('\n', ' ')
                        .trim();
    }

    private static boolean realContinue(String value) {
        String label = plain(value).toLowerCase(Locale.ROOT);
        return label.equals("click here to continue")
                || label.equals("click here to play");
    }

    public static boolean homeTeleport() {
        Client client = UbApi.client();
        if (client == null)
            return false;
        Widget widget = client.getWidget(14286854);
        if (widget == null || widget.isHidden()) {
            tab(6);
            return false;
        }
        if (widget.getOpacity() > 0)
            return false;
        if (Mouse.ready()) {
            Point point = Mouse.canvas(widget);
            if (point != null)
                Mouse.move(point);
        }
        return Boolean.TRUE.equals(UbApi.call(() -> {
            Client live = UbApi.client();
            if (live == null || widget.isHidden() || live.getWidget(widget.getId()) != widget)
                return false;
            live.menuAction(widget.getIndex(), widget.getId(), MenuAction.CC_OP, 1, -1,
                    "Cast", "Lumbridge Home Teleport");
            UbLog.script("Tutorial direct Home Teleport id=" + widget.getId());
            return true;
        }));
    }

    public static boolean windStrike(NPC npc) {
        if (!TutorialTargets.matches(npc, TutorialTargets.npcIds("Chicken")))
            return false;
        Client client = UbApi.client();
        if (client == null)
            return false;
        Widget spell = client.getWidget(14286859);
        if (spell == null || spell.isHidden()) {
            tab(6);
            return false;
        }
        if (spell.getOpacity() > 0)
            return false;
        if (Mouse.ready()) {
            Point point = Mouse.canvas(spell);
            if (point != null)
                Mouse.move(point);
        }
        int index = npc.getIndex();
        return Boolean.TRUE.equals(UbApi.call(() -> {
            Client live = UbApi.client();
            if (live == null || live.getTopLevelWorldView() == null)
                return false;
            if (live.getTopLevelWorldView().npcs().byIndex(index) != npc || npc.isDead())
                return false;
            Widget selected = live.getSelectedWidget();
            // Spell already selected: cast it on the chicken, otherwise select it first
            if (live.isWidgetSelected() && selected != null && selected.getId() == 14286859) {
                if (Mouse.ready()) {
                    Point point = Mouse.canvas(npc);
                    if (point != null)
                        Mouse.move(point);
                }
                live.menuAction(0, 0, MenuAction.WIDGET_TARGET_ON_NPC, index, -1,
                        "Cast", "Wind Strike -> Chicken");
                return true;
            }
            if (spell.isHidden())
                return false;
            live.menuAction(spell.getIndex(), spell.getId(), MenuAction.WIDGET_TARGET, 0, -1,
                    "Cast", "Wind Strike");
            selected = live.getSelectedWidget();
            return live.isWidgetSelected() && selected != null && selected.getId() == 14286859;
        }));
    }

    private static boolean click(Widget widget, String action) {
        if (widget == null || widget.isHidden())
            return false;
        int widgetId = widget.getId();
        int childIndex = widget.getIndex();
        String[] actions = widget.getActions();
        int matched = -1;
        if (actions != null)
            for (int i = 0; i < actions.length; i++)
                if (actions[i] != null && (action == null || actions[i].equalsIgnoreCase(action))) {
                    matched = i;
                    break;
                }
        // The widget has actions but not the wanted one
        if (matched < 0 && actions != null
                && Arrays.stream(actions).anyMatch(label -> label != null && !label.isBlank()))
            return false;
        int param0 = matched + 1;
        MenuAction type = matched < 0 ? MenuAction.WIDGET_TYPE_1
                : matched < 5 ? MenuAction.CC_OP
                        : MenuAction.CC_OP_LOW_PRIORITY;
        Point point = Mouse.ready() ? Mouse.canvas(widget) : null;
        if (point != null)
            Mouse.move(point);
        return Boolean.TRUE.equals(UbApi.call(() -> {
            Client live = UbApi.client();
            if (live == null || widget.isHidden())
                return false;
            Widget current = live.getWidget(widgetId);
            if (current == null || childIndex < 0 && current != widget)
                return false;
            if (childIndex >= 0 && current != widget && current.getChild(childIndex) != widget)
                return false;
            String shown = action == null ? "Select" : action;
            live.menuAction(childIndex, widgetId, type, Math.max(1, param0),
                    widget.getItemId(), shown, "");
            UbLog.script("Tutorial direct widget id=" + widgetId + " child=" + childIndex + " action=" + shown
                    + " type=" + type);
            return true;
        }));
    }
}
