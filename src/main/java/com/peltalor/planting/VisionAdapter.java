package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the visual evidence of one screen frame into a {@link Result}.
 */
final class VisionAdapter {
    /**
     * When set, a planting panel with a caption is read as a selection view instead of an active
     * planting panel.
     */
    static volatile boolean selectWhilePlanting;
    /**
     * The unanchored matcher counts colour words anywhere in a text. lookingAt() tests only the
     * prefix.
     */
    private static final Pattern FLOWER_COLOUR = Pattern.compile(
            "[白黃黄紅红藍蓝紫粉橘橙綠绿]色");
    /** A bare count must be a whole grouped number, not an OCR-split prefix such as 12,1. */
    static final Pattern TOTAL_DIGITS = Pattern.compile("[0-9]{1,8}|[0-9]{1,3}(?:[,.，][0-9]{3})+");

    /**
     * Decide whether one OCR reading can identify a bottle. Uncoloured flower types from the catalogue
     * are accepted as they are; other labels need exactly one colour prefix and no counter or event
     * words.
     */
    static boolean flowerLabel(String text) {
        // Uncoloured catalogue names bypass the colour, length and excluded-word rules below.
        if (FlowerCatalog.uncoloured(text)) {
            return true;
        }
        // The two find() calls on one matcher require exactly one colour word in the whole text,
        // so two labels read together as one line fail here.
        Matcher matcher = FLOWER_COLOUR.matcher(text);
        return text.matches("[白黃黄紅红藍蓝紫粉橘橙綠绿]色[\\p{IsHan}]{2,12}") && matcher.find()
                && !matcher.find() && !text.matches(".*(數量|数量|不足|上限|活動|活动|收集|種植|种植).*");
    }

    /**
     * Add one OCR line to the target list. A line that starts with a colour but is not itself a flower
     * label is split at each colour word of its source; the parts replace the line only when every part
     * is a complete flower label and together they spell the line.
     */
    static void addOcrLine(List<CoinVision.Line> target, CoinVision.Line line,
                           List<CoinVision.Line> source) {
        // Only a line that starts with a colour word but is not a label by itself is tried as
        // several labels read together.
        if (!flowerLabel(line.text) && FLOWER_COLOUR.matcher(line.text).lookingAt()) {
            List<CoinVision.Line> parts = new ArrayList<>();
            String text = "";
            Rect box = null;
            for (CoinVision.Line word : source) {
                // The first word never closes a part because box is still null. A part ends just
                // before each later word that starts with a colour word.
                if (FLOWER_COLOUR.matcher(word.text).lookingAt() && box != null) {
                    parts.add(new CoinVision.Line(text, box));
                    text = "";
                    box = null;
                }
                text += word.text;
                if (box == null) {
                    box = new Rect(word.box);
                } else {
                    box.union(word.box);
                }
            }
            if (box != null) {
                parts.add(new CoinVision.Line(text, box));
            }
            // A single part would only repeat the line, so at least two parts are needed.
            boolean separable = parts.size() > 1;
            StringBuilder joined = new StringBuilder();
            for (CoinVision.Line part : parts) {
                separable &= flowerLabel(part.text);
                joined.append(part.text);
            }
            // The parts replace the line only if the source words, joined without separators, give
            // exactly the line text.
            if (separable && joined.toString().equals(line.text)) {
                target.addAll(parts);
                return;
            }
        }
        // Number words spaced wider than twice the line height are separate counts; a numeric line
        // spanning such a gap is replaced by its components. A non-numeric line keeps its numeric
        // components as well.
        List<CoinVision.Line> components = new ArrayList<>();
        for (CoinVision.Line word : source) {
            // A numeric component has up to 8 digits and an optional trailing plus.
            if (word.text.matches("[0-9]{1,8}\\+?")) {
                components.add(word);
            }
        }
        boolean number = line.text.matches("[0-9]{1,8}\\+?");
        components.sort(Comparator.comparingInt(word -> word.box.left));
        boolean split = false;
        // With a line height of 20, a gap of 41 pixels or more between neighbouring numbers sets
        // split, because the threshold is 40.
        for (int i = 1; i < components.size(); i++) {
            split |= components.get(i).box.left - components.get(i - 1).box.right
                    > line.box.height() * 2;
        }
        // A numeric line that spans a wide gap is dropped in favour of its components. Every other
        // line is kept.
        if (!split || !number) {
            target.add(line);
        }
        // An unsplit numeric line adds nothing further. A non-numeric line still contributes any
        // number words it covers.
        if (split || !number && !components.isEmpty()) {
            for (CoinVision.Line component : components) {
                boolean seen = false;
                for (CoinVision.Line kept : target) {
                    // Duplicates are judged by text and box together, against everything already
                    // in target, including earlier lines.
                    seen |= kept.text.equals(component.text) && kept.box.equals(component.box);
                }
                if (!seen) {
                    target.add(component);
                }
            }
        }
    }

    /**
     * Read all visual evidence the UI lanes need from one frame. The caller must hand the same
     * coordinate convention used by the screen capture and all crop helpers below.
     */
    static Result analyze(Bitmap frame, Rect viewport, List<CoinVision.Line> lines, long stamp) {
        Result vision = new Result();
        // Popup and speed warning are read first because every later lane is gated on them.
        vision.popup = PopupVision.analyze(frame, viewport, lines);
        vision.speedWarning = SpeedWarning.analyze(frame, viewport, lines);
        boolean rewardDark = DailyRewardVision.darkBackdrop(frame, viewport);
        // A dark backdrop counts as a reward backdrop only when neither dashboard nor map controls
        // are visible.
        vision.rewardBackdrop = rewardDark
                && !HomeVision.dashboardControls(frame, viewport, vision)
                && !HomeVision.mapControls(frame, viewport, vision);
        // A speed popup is treated as the speed warning, and its action becomes the dismiss
        // target.
        if ("speed".equals(vision.popup.kind)) {
            vision.speedWarning.present = true;
            vision.speedWarning.dismiss = vision.popup.action;
        }
        // When the daily screen is not read, it keeps the empty default Read, so present() stays
        // callable below.
        if (vision.popup.card == null && !vision.speedWarning.present) {
            vision.daily = DailyScreenVision.read(frame, viewport, lines);
        }
        if (vision.popup.card == null && !vision.speedWarning.present && !vision.daily.present()) {
            RewardSelectionReader.Read rewardSelection = RewardSelectionReader.read(frame, viewport,
                    lines);
            vision.rewardSelection = rewardSelection.present;
            vision.rewardChoices = rewardSelection.choices;
            vision.rewardConfirmation = DailyRewardVision.confirmation(frame, viewport, lines);
            if (!vision.rewardConfirmation.present) {
                vision.rewardConfirmation = SelectedRewardVision.read(frame, viewport, lines);
            }
            if (!vision.rewardConfirmation.present) {
                // Two-card rewards: either a confirmed outcome or a choice to make.
                TwoRewardVision.Read choice = TwoRewardVision.read(frame, viewport, lines);
                if (choice.confirmation.present) {
                    vision.rewardConfirmation = choice.confirmation;
                } else if (choice.choices != null) {
                    vision.rewardSelection = true;
                    vision.rewardChoices = choice.choices;
                }
            }
            if (!vision.rewardConfirmation.present) {
                vision.rewardCollection = DailyRewardVision.collection(frame, viewport, lines);
                // An item reveal also counts as a collection, so rewardItem implies
                // rewardCollection.
                if (!vision.rewardCollection) {
                    vision.rewardItem = DailyRewardVision.itemReveal(frame, viewport, lines);
                    vision.rewardCollection = vision.rewardItem;
                }
                // This generic choice reader runs only when no collection or selection has been
                // found. It can replace choices left by the selection reader.
                if (!vision.rewardCollection && !vision.rewardSelection) {
                    vision.rewardChoices = DailyRewardVision.choices(frame, viewport);
                }
                // dailyCollect is not part of the overlay gate below, so finding it alone does not
                // block panel reading.
                vision.dailyCollect = DailyRewardVision.collect(frame, viewport, lines);
            }
        }
        // Only a frame without any overlay is read for the panel, coins and inventory.
        if (!vision.daily.present() && !vision.speedWarning.present && vision.popup.card == null
                && !vision.rewardSelection && vision.rewardChoices == null
                && !vision.rewardConfirmation.present && !vision.rewardCollection) {
            vision.blockedAnnouncements = AnnouncementVision.regions(frame, viewport);
            vision.panel = CoinVision.analyze(frame, viewport, lines, stamp);
            // The stamp is set here as well, so the frame carries it whatever CoinVision.analyze
            // filled in.
            vision.panel.frame.stamp = stamp;
            // The clear happens only when there is no panel, no position anchor, no red panel, and
            // dashboard controls are visible.
            if (!vision.blockedAnnouncements.isEmpty() && !vision.panel.frame.panel
                    && vision.panel.positionAnchor() == null && !vision.panel.redPanel
                    && HomeVision.dashboardControls(frame, viewport, vision)) {
                // Main-screen controls can pass for announcements; without a panel they belong to
                // the home screen.
                vision.blockedAnnouncements.clear();
            }
            // This must run before sheet, search and inventory reading, because inventory checks
            // stopped and not planting before reading zero labels.
            if (selectWhilePlanting) {
                plantingSelectionView(vision);
            }
            // Prefer the visual coin reading; otherwise only record whether the banner is visible.
            int hudCoins = CoinHudReader.readVisual(frame, viewport, lines);
            // A negative value means no coin reading.
            if (hudCoins >= 0) {
                vision.panel.frame.coins = hudCoins;
                vision.panel.frame.coinHud = true;
            } else {
                vision.panel.frame.coinHud = CoinHudReader.bannerVisible(frame, viewport, lines);
            }
            vision.sheetVisible = vision.panel.caption != null
                    || CoinHudReader.sheetVisible(frame, viewport);
            vision.search = FlowerSearchVision.read(frame, viewport, vision.panel, lines);
            inventory(frame, viewport, lines, vision);
            // The planting start is refined only for a captioned panel that is neither a full
            // panel frame nor red.
            if (!vision.panel.frame.panel && vision.panel.caption != null && !vision.panel.redPanel) {
                CoinVision.refineStart(frame, vision.panel);
            }
            // The total stays -1 when the heading is missing or ambiguous.
            vision.total = plantedTotal(viewport, lines);
            vision.panel.frame.total = vision.total;
        } else {
            // Overlay frames still get a non-null panel with a copied viewport and the stamp, so
            // callers need no null checks.
            vision.panel = new CoinVision.Read();
            vision.panel.viewport = new Rect(viewport);
            vision.panel.frame.stamp = stamp;
        }
        return vision;
    }

    /**
     * Identify the planted-total heading by its text, not by any fixed panel coordinate.
     */
    static CoinVision.Line totalLabel(List<CoinVision.Line> lines) {
        CoinVision.Line exact = null;
        for (CoinVision.Line line : lines) {
            if (line.text.contains("種植的花朵總數") || line.text.contains("已種花總數")) {
                // Equivalent boxes are one label; different boxes are an ambiguous binding.
                if (exact != null && !exact.box.equals(line.box)) {
                    // Two headings in different boxes make the binding ambiguous, so no label is
                    // returned.
                    return null;
                }
                exact = line;
            }
        }
        return exact;
    }

    static int plantedTotal(Rect viewport, List<CoinVision.Line> lines) {
        CoinVision.Line label = totalLabel(lines);
        if (label == null) {
            return -1;
        }
        return totalAbove(viewport, label, lines);
    }

    /**
     * Bind one compact count above the given statistic label, or return -1 when none or several
     * different counts are found.
     */
    static int totalAbove(Rect viewport, CoinVision.Line label, List<CoinVision.Line> lines) {
        int total = -1;
        int matches = 0;
        Rect reading = null;
        for (CoinVision.Line line : lines) {
            String value = line.text.replace(" ", "");
            // A count may overlap the upper half of the label. On a 1080x2400 viewport, it must
            // sit less than 120 px above the label and within 162 px of its centre horizontally.
            if (!TOTAL_DIGITS.matcher(value).matches()
                    || line.box.bottom > label.box.top + label.box.height() / 2
                    || label.box.top - line.box.bottom >= viewport.height() * 0.05
                    || Math.abs(line.box.centerX() - label.box.centerX()) >= viewport.width() * 0.15) {
                continue;
            }
            // Digits commonly arrive as a whole line plus component fragments. Equivalent fragments
            // are one displayed value; conflicting values are ambiguous evidence.
            boolean component = false;
            // Digits that appear inside an intersecting non-count line, such as a sentence, are a
            // fragment of that line and are ignored.
            for (CoinVision.Line other : lines) {
                component |= other != line && !TOTAL_DIGITS.matcher(other.text.replace(" ", ""))
                        .matches() && other.text.contains(value) && Rect.intersects(other.box, line.box);
            }
            if (component) {
                continue;
            }
            // Separators are dropped, so 12,345 and 12.345 both give 12345. A bare count has at
            // most 8 digits and fits an int.
            int read = Integer.parseInt(value.replaceAll("[,.，]", ""));
            // A repeat of the last accepted value in an overlapping box is the same reading.
            // Anything else adds a match.
            if (matches > 0 && read == total
                    && Rect.intersects(reading, line.box)) {
                continue;
            }
            total = read;
            reading = line.box;
            matches++;
        }
        // A second differing count makes the result -1.
        return matches == 1 ? total : -1;
    }

    /**
     * Present a planting panel with a caption as a stopped selection view, remembering that planting
     * is still underneath.
     */
    static void plantingSelectionView(Result vision) {
        // Only a captioned planting panel is converted. Otherwise the frame is left as read.
        if (!vision.panel.frame.planting || vision.panel.caption == null) {
            return;
        }
        vision.panel.plantingUnderneath = true;
        vision.panel.frame.planting = false;
        vision.panel.frame.stopped = true;
        vision.panel.redPanel = false;
        vision.panel.controlEstimated = true;
    }

    /**
     * Read the bottle inventory of the current page into the result.
     */
    static void inventory(Bitmap frame, Rect viewport, List<CoinVision.Line> lines, Result vision) {
        // Everything is reset first, so an early return or an empty page leaves no values from an
        // earlier read. home is not reset.
        vision.bottles.clear();
        vision.visibleBottles.clear();
        vision.complete = false;
        vision.signature = "";
        vision.inventoryVisible = false;
        vision.petalRevealTop = false;
        vision.continuedPage = false;
        vision.panel.frame.inventory = false;
        // The capsule reader runs only if the spatial reader fails. Either success skips
        // label-based reading entirely.
        if (SpatialPetalReader.read(frame, viewport, lines, vision)
                || PetalCapsuleReader.read(frame, viewport, lines, vision)) {
            vision.panel.frame.inventory = true;
            if (!vision.panel.frame.panel) {
                CoinVision.refineStart(frame, vision.panel);
            }
            return;
        }
        // Without an anchor, or with an anchor but neither caption nor panel, inventoryTop is -1.
        // Then no bottle is read, but home words are still scanned.
        Rect anchor = vision.panel.positionAnchor();
        // Below a verified anchor, OCR words are regrouped per column into flower labels.
        int inventoryTop = anchor != null && (vision.panel.caption != null || vision.panel.frame.panel)
                ? anchor.bottom : -1;
        List<CoinVision.Line> pageLines = inventoryTop >= 0
                ? inventoryWords(viewport, inventoryTop, lines)
                : lines;
        for (CoinVision.Line word : pageLines) {
            // home only ever turns on within this method.
            vision.home |= word.text.contains("Boost") || word.text.contains("飾品一覽")
                    || word.text.contains("飾品一覧") || word.text.contains("步數")
                    || word.text.contains("步数");
            // Labels in the first 10% of viewport height below the anchor are skipped.
            if (inventoryTop < 0 || !viewport.contains(word.box)
                    || word.box.top <= inventoryTop + viewport.height() * 0.1
                    || !flowerLabel(word.text)) {
                continue;
            }
            List<CoinVision.Line> numbers = new ArrayList<>();
            for (CoinVision.Line number : pageLines) {
                // A count must sit directly above the label, within 7.5% of the height and 10.5%
                // of the width from the label centre.
                if (number.text.matches("[0-9]{1,5}\\+?") && viewport.contains(number.box)
                        && number.box.bottom < word.box.top
                        && word.box.top - number.box.bottom < viewport.height() * 0.075
                        && Math.abs(number.box.centerX() - word.box.centerX())
                        < viewport.width() * 0.105) {
                    numbers.add(number);
                }
            }
            Integer count = null;
            Point point = new Point(word.box.centerX(), word.box.top - (int) (viewport.height() * 0.08));
            // A count is bound only when exactly one number qualifies. Otherwise count stays null
            // and the tap point is 8% of the height above the label.
            if (numbers.size() == 1) {
                CoinVision.Line number = numbers.get(0);
                // A plus badge such as 99+ is stored as 99.
                count = Integer.valueOf(number.text.replace("+", ""));
                point = new Point(number.box.centerX(), number.box.top - (int) (viewport.height() * 0.025));
            }
            // A bottle whose tap point falls outside the viewport is not recorded.
            if (viewport.contains(point.x, point.y)) {
                Bottle bottle = new Bottle(word.text, count, point, word.box);
                // Three rows of offsets times two columns give six sample points. Points outside
                // the viewport are not counted as samples.
                int white = 0;
                int samples = 0;
                // Sample six points beside the label for a white selection highlight.
                for (float dy : new float[]{-0.07f, -0.008f, 0.025f}) {
                    for (float dx : new float[]{-0.115f, 0.115f}) {
                        int x = word.box.centerX() + Math.round(viewport.width() * dx);
                        int y = word.box.top + Math.round(viewport.height() * dy);
                        if (!viewport.contains(x, y)) {
                            continue;
                        }
                        samples++;
                        int color = frame.getPixel(x, y);
                        if (Color.red(color) >= 250 && Color.green(color) >= 250
                                && Color.blue(color) >= 250) {
                            white++;
                        }
                    }
                }
                // selectedEdge requires all six samples inside the viewport, at least five
                // near-white (every channel at least 250), and a matching card edge.
                bottle.selectedWhite = white;
                bottle.selectedSamples = samples;
                // White samples alone can come from text or artwork; the card edge must match too.
                bottle.selectedEdge = samples == 6 && white >= 5
                        && BottleCardEdge.inventoryMatches(frame, viewport, word.box);
                bottle.selected = bottle.selectedEdge;
                LabelPetalEvidence.attach(frame, viewport, bottle,
                        numbers.size() == 1 ? numbers.get(0) : null);
                // Zero labels are read only for bottles without a count while planting is stopped.
                if (count == null && vision.panel.frame.stopped && !vision.panel.frame.planting) {
                    PetalZeroReader.readLabel(frame, viewport, bottle, pageLines);
                }
                vision.bottles.add(bottle);
            }
        }
        // Slots are completed before sorting, so added bottles take part in row grouping.
        PetalSlotReader.completeSlots(frame, viewport, pageLines, vision);
        vision.bottles.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        List<Bottle> ordered = new ArrayList<>(vision.bottles);
        vision.bottles.clear();
        // Rows are anchored on the first bottle's centre, not chained. On a 2400 px viewport, a
        // bottle joins the row if it is less than 60 px lower.
        for (int i = 0; i < ordered.size();) {
            int top = ordered.get(i).label.centerY();
            int j = i + 1;
            while (j < ordered.size()
                    && ordered.get(j).label.centerY() - top < viewport.height() * 0.025) {
                j++;
            }
            List<Bottle> row = new ArrayList<>(ordered.subList(i, j));
            row.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
            vision.visibleBottles.addAll(row);
            i = j;
        }
        // complete needs at least one bottle and is cleared by any short or misplaced row.
        vision.complete = !ordered.isEmpty();
        for (int i = 0; i < ordered.size(); ) {
            int top = ordered.get(i).label.centerY();
            int rowEnd = i + 1;
            while (rowEnd < ordered.size()
                    && ordered.get(rowEnd).label.centerY() - top < viewport.height() * 0.025) {
                rowEnd++;
            }
            List<Bottle> row = new ArrayList<>(ordered.subList(i, rowEnd));
            row.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
            int visibleColumns = 0;
            boolean rowValid = true;
            for (int j = 0; j < row.size(); j++) {
                Bottle bottle = row.get(j);
                // Columns are thirds of the viewport; each row must fill columns 0, 1 and 2 in order
                // with exactly one bottle each.
                int estimatedColumn = (bottle.label.centerX() - viewport.left) * 3
                        / viewport.width();
                // Two bottles in the same third make the row invalid. On a 1080 px viewport the
                // thirds split at 360 and 720.
                boolean neighbourCollision = j + 1 < row.size()
                        && (row.get(j + 1).label.centerX() - viewport.left) * 3
                        / viewport.width() == estimatedColumn;
                if (estimatedColumn != visibleColumns || neighbourCollision) {
                    rowValid = false;
                    break;
                }
                visibleColumns++;
                vision.bottles.add(bottle);
            }
            // bottles keeps the full rows before the first bad row, plus the bottles of that row
            // that were already accepted.
            if (!rowValid || visibleColumns != 3) {
                vision.complete = false;
                break;
            }
            i = rowEnd;
        }
        // Every visible bottle must be named, including those in rows not copied to bottles.
        if (vision.visibleBottles.stream().anyMatch(bottle -> !bottle.nameKnown)) {
            vision.complete = false;
        }
        for (Bottle bottle : vision.bottles) {
            // A null count is written as null, so each entry reads name:count, or name:null when
            // no count was bound, followed by a bar.
            vision.signature += bottle.name + ":" + bottle.count + "|";
        }
    }

    /**
     * Accept an incomplete inventory when exactly one row is short, all its bottles are named and show
     * plus badges, the row after it shows none, and the missing slots read as empty.
     */
    static boolean completeAfterPlusBlock(Bitmap frame, Rect viewport, List<CoinVision.Line> lines,
                                          Result vision) {
        // This repair needs an incomplete, label-read page with at least four visible bottles.
        if (vision.complete || vision.inventoryVisible || vision.visibleBottles.size() < 4) {
            return false;
        }
        List<List<Bottle>> rows = new ArrayList<>();
        List<Bottle> ordered = new ArrayList<>(vision.visibleBottles);
        ordered.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        // Rows are grouped the same way as in inventory, using the same 2.5% height tolerance.
        for (int i = 0; i < ordered.size();) {
            int top = ordered.get(i).label.centerY();
            int end = i + 1;
            while (end < ordered.size()
                    && ordered.get(end).label.centerY() - top < viewport.height() * 0.025) {
                end++;
            }
            List<Bottle> row = new ArrayList<>(ordered.subList(i, end));
            row.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
            rows.add(row);
            i = end;
        }
        List<Bottle> repaired = new ArrayList<>();
        int sparseRows = 0;
        for (int row = 0; row < rows.size(); row++) {
            List<Bottle> current = rows.get(row);
            int column = 0;
            for (Bottle bottle : current) {
                // Every row must fill thirds from column 0 without a gap, or the page is not
                // repaired.
                if ((bottle.label.centerX() - viewport.left) * 3 / viewport.width() != column) {
                    return false;
                }
                column++;
            }
            if (column == 3) {
                repaired.addAll(current);
                continue;
            }
            // The short row must be the only one and must be followed by another row.
            Bottle anchor = current.get(column - 1);
            // Here column is at least 1, so the anchor is the last bottle of the short row.
            boolean identified = true;
            for (Bottle bottle : current) {
                identified &= bottle.nameKnown;
            }
            sparseRows++;
            // A second short row, an unnamed bottle, a missing following row, missing plus badges
            // on this row, or plus badges on the next row all reject the repair.
            if (sparseRows != 1 || !identified || row + 1 >= rows.size()
                    || !plusBadges(frame, viewport, current)
                    || plusBadges(frame, viewport, rows.get(row + 1))) {
                return false;
            }
            // The tile point uses the same offsets as the plus badge centre in plusBadges.
            Point tile = new Point(
                    anchor.label.centerX() + Math.round(viewport.width() * 0.105f),
                    anchor.label.top - Math.round(viewport.height() * 0.046f));
            if (!SpatialPetalReader.emptySlots(frame, viewport, lines, tile, column)) {
                return false;
            }
            repaired.addAll(current);
        }
        // A page with no short row has nothing to repair.
        if (sparseRows != 1) {
            return false;
        }
        vision.bottles.clear();
        vision.bottles.addAll(repaired);
        vision.complete = true;
        vision.signature = "";
        for (Bottle bottle : vision.bottles) {
            vision.signature += bottle.name + ":" + bottle.count + "|";
        }
        return true;
    }

    /**
     * True only if every bottle shows at least 6 orange pixels near its badge. An empty row is
     * true.
     */
    static boolean plusBadges(Bitmap frame, Rect viewport, List<Bottle> row) {
        for (Bottle bottle : row) {
            int cx = bottle.label.centerX() + Math.round(viewport.width() * 0.105f);
            int cy = bottle.label.top - Math.round(viewport.height() * 0.046f);
            int dx = -Math.round(viewport.width() * 0.03f);
            int orangePixels = 0;
            // On a 1080 px width, the scan covers 13 horizontal steps from -32 to 28 and 9
            // vertical steps from -22 to 18, each 5 px apart, which gives 117 samples per bottle.
            for (; dx <= Math.round(viewport.width() * 0.03f);
                 dx += Math.max(1, viewport.width() / 200)) {
                for (int dy = -Math.round(viewport.width() * 0.02f);
                     dy <= Math.round(viewport.width() * 0.02f);
                     dy += Math.max(1, viewport.width() / 200)) {
                    int x = cx + dx;
                    int y = cy + dy;
                    if (viewport.contains(x, y) && PetalSlotReader.orange(frame.getPixel(x, y))) {
                        orangePixels++;
                    }
                }
            }
            if (orangePixels < 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return the unique OCR words, with Han words below the inventory top regrouped per column into
     * whole flower labels.
     */
    static List<CoinVision.Line> inventoryWords(Rect viewport, int top, List<CoinVision.Line> lines) {
        // Non-Han and unmatched words pass through unchanged.
        List<CoinVision.Line> words = PopupVision.uniqueOcr(lines);
        List<CoinVision.Line> page = new ArrayList<>(words);
        for (int column = 0; column < 3; column++) {
            List<CoinVision.Line> cell = new ArrayList<>();
            for (CoinVision.Line word : words) {
                // Only Han words of 1 to 14 characters below the skipped band, inside one third,
                // form a cell.
                if (!viewport.contains(word.box) || word.box.top <= top + viewport.height() * 0.1
                        || (word.box.centerX() - viewport.left) * 3 / viewport.width() != column
                        || !word.text.matches("[\\p{IsHan}]{1,14}")) {
                    continue;
                }
                cell.add(word);
            }
            for (CoinVision.Line row : PopupVision.rows(cell)) {
                if (!flowerLabel(row.text)) {
                    continue;
                }
                // Only words of this column that lie within the grouped row's box are replaced by
                // that row.
                page.removeIf(word -> cell.contains(word) && row.box.contains(word.box));
                page.add(row);
            }
        }
        return page;
    }

    /** Facts read from one screen frame. */
    static final class Result {
        QuickRefresh.Read quick;
        CoinVision.Read panel;
        FlowerSearchVision.Read search;
        boolean searchMode;
        boolean searchEmpty;
        boolean searchUnread;
        DailyScreenVision.Read daily = new DailyScreenVision.Read();
        DailyRewardVision.Confirmation rewardConfirmation = new DailyRewardVision.Confirmation();
        boolean rewardCollection;
        boolean rewardSelection;
        boolean rewardItem;
        Point[] rewardChoices;
        Point dailyCollect;
        boolean rewardBackdrop;
        PopupVision.Read popup = new PopupVision.Read();
        SpeedWarning.Read speedWarning = new SpeedWarning.Read();
        List<Bottle> bottles = new ArrayList<>();
        List<Bottle> visibleBottles = new ArrayList<>();
        int total = -1;
        String signature = "";
        boolean complete;
        boolean continuedPage;
        boolean petalRevealTop;
        boolean inventoryVisible;
        boolean home;
        String homeEvidence = "";
        boolean homeEntryConfirmed;
        boolean homeEntryFallback;
        boolean sheetVisible;
        List<Rect> blockedAnnouncements = new ArrayList<>();
        List<Rect> unreadCapsules = new ArrayList<>();
        /**
         * The panel is consulted only when it is not null.
         */
        boolean sheetOpen() {
            return sheetVisible || inventoryVisible || !blockedAnnouncements.isEmpty()
                    || panel != null && (panel.frame.panel || panel.redPanel
                    || panel.positionAnchor() != null);
        }
        /** The visible bottles, or the ordered bottles when none are visible. */
        List<Bottle> evidenceBottles() { return visibleBottles.isEmpty() ? bottles : visibleBottles; }
        Boolean mapRow;
        Boolean dashboardRow;
        HeaderPetalEvidence headerPetals;
    }

    /**
     * A bottle identity, its visual quantity, and the geometry needed to operate it.
     */
    static final class Bottle {
        String name;
        boolean nameKnown = true;
        boolean tapSafe = true;
        Integer count;
        Point point;
        Point badge;
        boolean badgeIsPlus;
        String slot;
        Rect numberRegion;
        Rect quantityRegion;
        Rect capsuleInk;
        int numberGlyphs;
        boolean selected;
        boolean selectedEdge;
        int selectedWhite;
        int selectedSamples;
        Rect label;
        Bottle(String name, Integer count, Point point, Rect label) {
            this.name = name;
            this.count = count;
            this.point = point;
            this.label = label;
        }
        /**
         * A slot takes precedence over the name as the identity key.
         */
        String key() { return slot != null ? slot : name; }
        /**
         * A tappable bottle is ready when it has a slot, even if its name is unknown.
         */
        boolean identityReady() { return tapSafe && (slot != null || nameKnown); }
    }
}
