/*
 * Draws two menu screens with the inherited graphics context and drawing helpers: a small popup
 * menu and a full character detail page. Both highlight the row at menuIndex over menuItems, and
 * the detail page uses party.members[party.current] as the character id. That id indexes the
 * shared per-character tables (portraitIndex, levels, experience, equipGrid). The detail page also
 * writes to portraitIndex and party.members while drawing, so calling it changes state.
 */
import javax.microedition.lcdui.Image;

public final class GameScene extends GameUtil {
    GameCanvas host;
    Party party;
    byte mode;
    /**
     * Highlighted row in menuItems; on the detail page it also places the highlight frame and
     * picks one of three hints, so it must stay within 0 to 2 there.
     */
    byte menuIndex;
    byte selectedUnit = -1;
    int cash = 0;
    String[] menuItems;
    private Image[] skillIcons;
    private Image background3;
    private Image overlayImage;
    byte[] dataBuffer;
    short[][] frameLayer;
    short[][][] frameLayerTwo;
    Image background2;

    private void drawMainMenu() {
        graphics.setColor(10799585);
        graphics.fillRect(50, 90, 138, 138);
        drawFrame(graphics, background2, frameLayer, frameLayerTwo, 3, 120, 160, 0);

        // Rows sit 21 pixels apart with 18-pixel boxes, leaving a 3-pixel gap; anchor 17
        // (HCENTER|TOP) centres each label on x 120.
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                graphics.setColor(13627640);
            } else {
                graphics.setColor(8427182);
            }

            graphics.fillRoundRect(70, 120 + i * 21, 100, 18, 2, 2);
            if (i == menuIndex) {
                graphics.setColor(150624);
            } else {
                graphics.setColor(6948);
            }

            graphics.drawString(menuItems[i], 120, 120 + i * 21, 17);

            // When the third row is highlighted, a level gauge is drawn over the row area from
            // host.icons, with arrows and the digits 4 and 6 on each side. It is repainted on
            // every pass of the row loop.
            if (menuIndex == 2) {
                graphics.setColor(13627640);
                graphics.fillRect(72, 162, 94, 16);
                graphics.setColor(150624);

                for (int j = 0; j < host.icons.length; j++) {
                    if (host.icons[j] == 0) {
                        // Bar j sits at x 104 + 12j with height 10 + 2j and its top raised by 2j,
                        // so every bar ends at y 177. For example, j = 0 spans 167 to 177 and j =
                        // 2 spans 163 to 177. A zero entry is drawn as an outline, anything else
                        // is filled.
                        graphics.drawRect(104 + j * 12, 163 - (j << 1) + 4, 5, 10 + (j << 1));
                    } else {
                        graphics.fillRect(104 + j * 12, 163 - (j << 1) + 4, 5, 10 + (j << 1));
                    }
                }

                drawBattleArrow(1, 83, 164, 154, 164);
                drawDigits(graphics, 93, 166, String.valueOf(4));
                drawDigits(graphics, 152, 166, String.valueOf(6));
            }
        }
    }

    private boolean[] enabledFlags;
    private short savedX;
    byte[] levels;
    short[] experience;
    byte[] portraitIndex;
    private int[] expThresholds;
    private Image[] arrowIcons;
    byte auxMode;
    byte auxIndex;
    short[][] equipGrid;

    private void drawCharacterDetail() {
        graphics.setColor(10799585);
        graphics.fillRect(2, 26, 236, 264);
        drawFrame(graphics, background2, frameLayer, frameLayerTwo, 0, 120, 160, 0);

        graphics.setColor(3894431);
        graphics.fillRoundRect(11, 38, 115, 121, 4, 4);
        graphics.setColor(7444132);
        graphics.fillRoundRect(12, 39, 113, 119, 4, 4);
        graphics.setColor(14612215);
        graphics.fillRoundRect(13, 40, 111, 80, 4, 4);
        graphics.setColor(3894393);
        graphics.fillRoundRect(14, 41, 109, 78, 4, 4);

        drawFrame(graphics, background2, frameLayer, frameLayerTwo, 8, 120, 160, 0);
        // The portrait is clipped to the inner panel and the full 240×320 clip is restored
        // afterwards, so later drawing is not cut off.
        graphics.setClip(11, 42, 97, 76);
        // A stored portrait index of 2 is rewritten to 0 before use, so only portraits 0 and 1 are
        // drawn here. The arrow icon below follows the same value.
        if (portraitIndex[party.members[party.current]] == 2) {
            portraitIndex[party.members[party.current]] = 0;
        }

        graphics.drawImage(party.portraits[portraitIndex[party.members[party.current]]], 66, 32, 17);
        graphics.setClip(0, 0, 240, 320);
        // Left and right arrows, with the digits 4 and 6, appear only when there is more than one
        // member to switch between.
        if (party.members.length > 1) {
            drawBattleArrow(1, 19, 112, 118, 112);
            drawDigits(graphics, 29, 114, String.valueOf(4));
            drawDigits(graphics, 116, 114, String.valueOf(6));
        }

        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                drawFrame(graphics, background2, frameLayer, frameLayerTwo, 21, 38, 194 + menuIndex * 28, 0);
                graphics.setColor(150624);
            } else {
                graphics.setColor(6948);
            }

            graphics.drawString(menuItems[i], 17, 178 + i * 28, 20);
        }

        drawBattleArrow(0, 38, 163, 38, 256);
        drawDigits(graphics, 42, 167, String.valueOf(2));
        drawDigits(graphics, 42, 252, String.valueOf(8));
        graphics.drawImage(background3, 24, 156, 36);
        drawDigits(graphics, 60, 146, String.valueOf(cash));
        GameScene self = this;
        if (portraitIndex[self.party.members[self.party.current]] == 1) {
            graphics.drawImage(self.arrowIcons[0], 190, 98, 20);
        } else {
            graphics.drawImage(self.arrowIcons[1], 190, 98, 20);
        }

        graphics.setColor(0);
        graphics.drawString(party.names[party.members[party.current]], 24, 144, 36);
        // Character id 2 reads its level and experience from slot 0 of the tables rather than slot
        // 2.
        if (party.members[party.current] == 2) {
            graphics.drawString(new StringBuffer().append(levels[0]).append(" 级").toString(), 108, 144, 40);
        } else {
            graphics.drawString(new StringBuffer().append(levels[party.members[party.current]]).append(" 级")
                    .toString(), 108, 144, 40);
        }

        drawStats(party.members[party.current]);
        if (party.members[party.current] == 2) {
            // The bar compares current experience with expThresholds indexed by level, so every
            // level must be a valid index into that table.
            drawStatBar(144, 151, experience[0], expThresholds[levels[0]], 1, 70);
            drawDigits(graphics, 158, 140, new StringBuffer().append(String.valueOf(experience[0]))
                    .append("/").append(String.valueOf(expThresholds[levels[0]])).toString());
        } else {
            drawStatBar(144, 151, experience[party.members[party.current]], expThresholds[levels[party
                    .members[party.current]]], 1, 70);
            drawDigits(graphics, 158, 140, new StringBuffer().append(String.valueOf(experience[party
                                    .members[party.current]]))
                            .append("/").append(String.valueOf(expThresholds[levels[party.members[party.current]]]))
                            .toString());
        }

        // Each row lists one character id's four icon indices. Column 3 is replaced from
        // equipGrid: 32 gives icon 7, 33 gives icon 8, anything else gives icon 6. For example, id
        // 1 holding 33 draws icons 1, 3, 5 and 8 at y 176, 195, 214 and 233.
        byte[][] slots = new byte[][] { { 0, 2, 4, 6 }, { 1, 3, 5, 6 }, { 0, 2, 4, 6 } };
        for (int i = 0; i < slots[0].length; i++) {
            for (int j = 0; j < party.members.length; j++) {
                // Every member id of 2 in the party is rewritten to 0, so the lookups below never
                // select the third row.
                if (party.members[j] == 2) {
                    party.members[j] = 0;
                }
            }

            if (equipGrid[party.members[party.current]][3] == 32) {
                slots[party.members[party.current]][3] = 7;
            } else if (equipGrid[party.members[party.current]][3] == 33) {
                slots[party.members[party.current]][3] = 8;
            } else {
                slots[party.members[party.current]][3] = 6;
            }

            graphics.drawImage(skillIcons[slots[party.members[party.current]][i]], 80, 176 + i * 19, 20);
        }

        graphics.setColor(6948);
        String[] hints = new String[] { "5键更换装备，右软键返回", "5键使用道具，右软键返回", "5键使用法术，右软键返回" };
        // The hint line is picked by menuIndex and centred at the bottom of the panel.
        graphics.drawString(hints[menuIndex], 120, 270, 17);
    }
}
