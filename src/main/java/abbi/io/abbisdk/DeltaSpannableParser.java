/*
 * Turns a rich-text delta (a JSON object whose "ops" array holds insert runs and their attributes)
 * into one styled SpannableStringBuilder. buildSpannableText walks the ops in order, resolves each
 * insert to plain text (or to a mention label through getMentionText) and styles that run with
 * buildSpannableString. Runs build up in a temporary buffer until one holds a newline. The line is
 * then moved into the result with any list marker and alignment span, and getStringDirection
 * decides what "left" and "right" mean for right-to-left text. Failures are logged and give empty
 * or partial output instead of throwing.
 */
package abbi.io.abbisdk;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

class DeltaSpannableParser {

    /**
     * Returns the direction of the first strongly directional character, scanning from the start
     * of the whole builder. Returns DIRECTIONALITY_LEFT_TO_RIGHT (0) for L,
     * DIRECTIONALITY_RIGHT_TO_LEFT (1) for R or AL, and 0 when no such character exists, so digits
     * or spaces alone count as left-to-right.
     */
    private static int getStringDirection(SpannableStringBuilder string) {
        int result = 0;
        try {
            for (int i = 0; i < string.length(); i++) {
                int direction = Character.getDirectionality(string.charAt(i));
                if (Character.getDirectionality(string.charAt(i)) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return direction;
                } else if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    return Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to check string direction " + e.getMessage());
        }
        return result;
    }

    /**
     * Wraps one insert run and spans every attribute present over the full run length. Any
     * exception yields an empty string, so the failed run adds no text to the result.
     */
    private static SpannableString buildSpannableString(String text, JSONObject operation,
                                                        long promotionId,
                                                        @Nullable CtaView.CtaListener ctaListener) {
        try {
            SpannableString spannable = new SpannableString(text);

            JSONObject attributes = operation.optJSONObject("attributes");
            if (attributes != null) {
                if (!attributes.optString("link").isEmpty()) {
                    // The clickable item gets the spannable, the link target, the promotion id and
                    // a fixed CTA id of -1; the listener is attached only when one was given.
                    ClickableCtaItem clickable = new ClickableCtaItem(spannable);
                    clickable.setCtaId(-1);
                    clickable.setCta(attributes.optString("link"));
                    clickable.setPromotionId(promotionId);
                    if (ctaListener != null) {
                        clickable.setCtaListener(ctaListener);

                    }
                }

                if (attributes.optBoolean("bold")) {
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (attributes.optBoolean("italic")) {
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (attributes.optBoolean("underline")) {
                    spannable.setSpan(new UnderlineSpan(), 0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!attributes.optString("font").isEmpty()) {
                    try {
                        spannable.setSpan(new CustomTypefaceSpan(attributes.optString("font")), 0, spannable.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        WalkMeLogger.logError("failed to set font typeface " + e.getMessage());
                    }
                }

                if (!attributes.optString("size").isEmpty()) {
                    // The parsed size goes to AbsoluteSizeSpan's int constructor, which reads it
                    // as pixels.
                    int fontSize = SdkUtils.parseDimension("fontSize", attributes.optString("size"), 1);
                    spannable.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // parseColorWithAlpha is evaluated twice, once to skip colors it cannot parse
                // (null) and once to build the span.
                if (!attributes.optString("color").isEmpty() && ViewUtils.parseColorWithAlpha(attributes.optString("color"), 1) != null) {
                    spannable.setSpan(new ForegroundColorSpan(ViewUtils.parseColorWithAlpha(attributes.optString("color"), 1)),
                            0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


            }

            return spannable;
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to buildSpannableString " + e.getMessage());
            return new SpannableString("");
        }
    }

    /**
     * Only text closed by a newline-bearing op is moved from tempSpan to finalSpan, because
     * Quill-style deltas carry line attributes (list, align) on the newline op that ends the line.
     * Text buffered after the last newline is not appended. On an exception, the part built so far
     * is returned.
     */
    static SpannableStringBuilder buildSpannableText(JSONObject entry,
                                                     long promotionId,
                                                     @Nullable CtaView.CtaListener ctaListener) {

        SpannableStringBuilder finalSpan = new SpannableStringBuilder();
        SpannableStringBuilder tempSpan = new SpannableStringBuilder();

        try {
            JSONArray operations = entry.optJSONArray("ops");
            if (operations != null) {
                // Running number for ordered lists; reset whenever a line is not an ordered item.
                int orderListIndex = 0;
                // Start offset in finalSpan of the line being completed, used as the start of its
                // alignment span.
                int lastPosition = 0;
                for (int i = 0; i < operations.length(); i++) {
                    JSONObject operation = operations.getJSONObject(i);
                    String string = "";
                    // Object inserts only produce text when they carry a mention; other embeds
                    // become an empty run.
                    if (operation.optJSONObject("insert") != null) {
                        JSONObject insert = operation.optJSONObject("insert");
                        if (insert != null &&
                                insert.optJSONObject("mention")!=null) {
                            String temp = insert.optJSONObject("mention").optString("id");
                            string = getMentionText(temp);
                        }
                    } else {
                        string = operation.optString("insert");
                    }

                    // A leading newline on a run longer than two characters ends the previous line
                    // at once and restarts numbering. For example, "\nItem\n" appends "\n"
                    // directly and continues with "Item\n"; "\n" and "\n\n" are left unchanged.
                    if (string.startsWith("\n")) {
                        if (string.length()>2) {
                            finalSpan.append("\n");
                            string = string.substring(1);
                            orderListIndex = 0;
                        }
                    }

                    tempSpan.append(buildSpannableString(string,
                            operation,
                            promotionId,
                            ctaListener));

                    // A newline marks the end of a line, so the buffered runs are flushed now
                    // together with the line-level attributes of this op.
                    if (string.contains("\n")) {
                        JSONObject attributes = operation.optJSONObject("attributes");
                        if (attributes != null) {
                            if (!attributes.optString("list").isEmpty()) {
                                String bullet = "";
                                if (attributes.optString("list").equals("bullet")) {
                                    orderListIndex = 0;
                                    bullet = "\u2022 ";
                                }
                                else if (attributes.optString("list").equals("ordered")) {
                                    // Consecutive ordered lines get "1.  ", "2.  ", "3.  "; a
                                    // bullet or plain line in between restarts the count at 1.
                                    orderListIndex++;
                                    bullet = orderListIndex + ".  ";
                                }

                                finalSpan.append(bullet);
                            } else {
                                orderListIndex = 0;
                            }

                            // The marker goes in before the buffered text, so the marker ends up
                            // at the start of the line.
                            finalSpan.append(tempSpan);

                            if (!attributes.optString("align").isEmpty()) {

                                // Direction is taken from the whole result so far, not just this
                                // line; the 0/1 values line up with View.LAYOUT_DIRECTION_LTR/RTL.
                                int direction = getStringDirection(finalSpan);
                                AlignmentSpan alignmentSpan;
                                switch (attributes.optString("align")) {
                                    case "left":
                                        // ALIGN_NORMAL follows text direction, so a left alignment
                                        // in right-to-left text needs ALIGN_OPPOSITE; "right"
                                        // mirrors this.
                                        if (direction == View.LAYOUT_DIRECTION_RTL) {
                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                                        } else {
                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                                        }
                                        // The span runs from lastPosition to the current end, so
                                        // it covers this line's marker and text only.
                                        finalSpan.setSpan(alignmentSpan, lastPosition, finalSpan.length(),
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case "right":
                                        if (direction == View.LAYOUT_DIRECTION_RTL) {
                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                                        } else {
                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                                        }
                                        finalSpan.setSpan(alignmentSpan, lastPosition, finalSpan.length(),
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case "center":
                                        alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                                        finalSpan.setSpan(alignmentSpan, lastPosition, finalSpan.length(),
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                            }

                            // Moving lastPosition here and clearing the buffer keeps the next
                            // line's alignment span from overlapping this one.
                            lastPosition = finalSpan.length();
                            tempSpan.clear();
                        }
                        else {
                            // A newline op without attributes still flushes the line, unstyled at
                            // line level, and ends any ordered list.
                            finalSpan.append(tempSpan);

                            lastPosition = finalSpan.length();
                            tempSpan.clear();
                            orderListIndex = 0;
                        }
                    }
                }

                // Removes the last character, which is the newline that ends the final line of a
                // well-formed delta.
                if (finalSpan.length() > 0) {
                    finalSpan.delete(finalSpan.length() - 1, finalSpan.length());
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return finalSpan;
    }

    /**
     * Cleans the mention id with StringUtils.normalize. An empty result becomes a single space so
     * the run is not empty, and one pair of enclosing single quotes is stripped, e.g. "'abc'"
     * gives "abc".
     */
    private static String getMentionText(String mention) {
        String stripName = StringUtils.normalize(mention);
        if (TextUtils.isEmpty(stripName)) {
            return " ";
        } else if (stripName.startsWith("'") && stripName.endsWith("'")) {
            return stripName.substring(1, stripName.length() - 1);
        } else {
            return stripName;
        }
    }
}
