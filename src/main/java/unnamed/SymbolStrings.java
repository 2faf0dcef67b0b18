/*
 * Turns a single char into display text. Characters in a fixed table are replaced by a string
 * resource naming them, other upper-case letters are wrapped in a capital-letter resource, and
 * anything else is returned unchanged. The table is a static SparseIntArray built once when the
 * class loads and afterwards only read by getSymbolText.
 */
package unnamed;

import android.content.Context;
import android.util.SparseIntArray;

import com.oblenex.streamradio.R;

public final class SymbolStrings {
  /**
   * Keys are char values widened to int, so 0 to 65535, and values are R.string IDs. Looking up an
   * absent key returns 0, which getSymbolText treats as no entry.
   */
  private static final SparseIntArray symbolResources = new SparseIntArray();

  static {
    // Entries span ASCII punctuation, typographic dashes and quotes, currency signs, math
    // operators, arrows, geometric shapes, card suits, music notes and CJK brackets. Letters,
    // digits and every control character except newline have no entry, so they reach the later
    // branches of getSymbolText.
    symbolResources.put((int)'\u2212', R.string.symbol_math_minus);
    symbolResources.put((int)'&', R.string.symbol_ampersand);
    symbolResources.put((int)'<', R.string.symbol_angle_bracket_left);
    symbolResources.put((int)'>', R.string.symbol_angle_bracket_right);
    symbolResources.put((int)'\'', R.string.symbol_apostrophe);
    symbolResources.put((int)'*', R.string.symbol_asterisk);
    symbolResources.put((int)'@', R.string.symbol_at_sign);
    symbolResources.put((int)'\\', R.string.symbol_backslash);
    symbolResources.put((int)'\u2022', R.string.symbol_bullet);
    symbolResources.put((int)'^', R.string.symbol_caret);
    symbolResources.put((int)'\u00A2', R.string.symbol_cent);
    symbolResources.put((int)':', R.string.symbol_colon);
    symbolResources.put((int)',', R.string.symbol_comma);
    symbolResources.put((int)'\u00A9', R.string.symbol_copyright);
    symbolResources.put((int)'{', R.string.symbol_curly_bracket_left);
    symbolResources.put((int)'}', R.string.symbol_curly_bracket_right);
    symbolResources.put((int)'\u00B0', R.string.symbol_degree);
    symbolResources.put((int)'\u00F7', R.string.symbol_division);
    symbolResources.put((int)'$', R.string.symbol_dollar_sign);
    symbolResources.put((int)'\u2026', R.string.symbol_ellipsis);
    symbolResources.put((int)'\u2014', R.string.symbol_em_dash);
    symbolResources.put((int)'\u2013', R.string.symbol_en_dash);
    symbolResources.put((int)'\u20AC', R.string.symbol_euro);
    symbolResources.put((int)'!', R.string.symbol_exclamation_mark);
    symbolResources.put((int)'`', R.string.symbol_grave_accent);
    symbolResources.put((int)'-', R.string.symbol_hyphen_minus);
    symbolResources.put((int)'+', R.string.symbol_plus);
    symbolResources.put((int)'\u201E', R.string.symbol_low_double_quote);
    symbolResources.put((int)'\u00D7', R.string.symbol_multiplication);
    // Newline here and space further down have entries, so these whitespace characters also come
    // back as named text.
    symbolResources.put((int)'\n', R.string.symbol_new_line);
    symbolResources.put((int)'\u00B6', R.string.symbol_paragraph_mark);
    symbolResources.put((int)'(', R.string.symbol_parenthesis_left);
    symbolResources.put((int)')', R.string.symbol_parenthesis_right);
    symbolResources.put((int)'%', R.string.symbol_percent);
    symbolResources.put((int)'.', R.string.symbol_period);
    symbolResources.put((int)'\u03C0', R.string.symbol_pi);
    symbolResources.put((int)'#', R.string.symbol_pound);
    symbolResources.put((int)'\u00A3', R.string.symbol_pound_sterling);
    symbolResources.put((int)'?', R.string.symbol_question_mark);
    symbolResources.put((int)'"', R.string.symbol_quotation_mark);
    symbolResources.put((int)'\u00AE', R.string.symbol_registered_trademark);
    symbolResources.put((int)';', R.string.symbol_semicolon);
    symbolResources.put((int)'/', R.string.symbol_slash);
    symbolResources.put((int)' ', R.string.symbol_space);
    symbolResources.put((int)'[', R.string.symbol_square_bracket_left);
    symbolResources.put((int)']', R.string.symbol_square_bracket_right);
    symbolResources.put((int)'\u221A', R.string.symbol_square_root);
    symbolResources.put((int)'\u2122', R.string.symbol_trademark);
    symbolResources.put((int)'_', R.string.symbol_underscore);
    symbolResources.put((int)'|', R.string.symbol_vertical_bar);
    symbolResources.put((int)'\u00A5', R.string.symbol_yen);
    symbolResources.put((int)'\u00AC', R.string.symbol_not_sign);
    symbolResources.put((int)'\u00A6', R.string.symbol_broken_bar);
    symbolResources.put((int)'\u00B5', R.string.symbol_micro_sign);
    symbolResources.put((int)'\u2248', R.string.symbol_almost_equals);
    symbolResources.put((int)'\u2260', R.string.symbol_not_equals);
    symbolResources.put((int)'\u00A4', R.string.symbol_currency_sign);
    symbolResources.put((int)'\u00A7', R.string.symbol_section_sign);
    symbolResources.put((int)'\u2191', R.string.symbol_upwards_arrow);
    symbolResources.put((int)'\u2190', R.string.symbol_leftwards_arrow);
    symbolResources.put((int)'\u20B9', R.string.symbol_rupee);
    symbolResources.put((int)'\u2665', R.string.symbol_black_heart);
    symbolResources.put((int)'~', R.string.symbol_tilde);
    symbolResources.put((int)'=', R.string.symbol_equal);
    symbolResources.put((int)'\uFFE6', R.string.symbol_won);
    symbolResources.put((int)'\u203B', R.string.symbol_reference);
    symbolResources.put((int)'\u2606', R.string.symbol_white_star);
    symbolResources.put((int)'\u2605', R.string.symbol_black_star);
    symbolResources.put((int)'\u2661', R.string.symbol_white_heart);
    symbolResources.put((int)'\u25CB', R.string.symbol_white_circle);
    symbolResources.put((int)'\u25CF', R.string.symbol_black_circle);
    symbolResources.put((int)'\u2299', R.string.symbol_solar);
    symbolResources.put((int)'\u25CE', R.string.symbol_bullseye);
    symbolResources.put((int)'\u2667', R.string.symbol_white_club_suit);
    symbolResources.put((int)'\u2664', R.string.symbol_white_spade_suit);
    symbolResources.put((int)'\u261C', R.string.symbol_white_left_pointing_index);
    symbolResources.put((int)'\u261E', R.string.symbol_white_right_pointing_index);
    symbolResources.put((int)'\u25D0', R.string.symbol_circle_left_half_black);
    symbolResources.put((int)'\u25D1', R.string.symbol_circle_right_half_black);
    symbolResources.put((int)'\u25A1', R.string.symbol_white_square);
    symbolResources.put((int)'\u25A0', R.string.symbol_black_square);
    symbolResources.put((int)'\u25B3', R.string.symbol_white_up_pointing_triangle);
    symbolResources.put((int)'\u25BD', R.string.symbol_white_down_pointing_triangle);
    symbolResources.put((int)'\u25C1', R.string.symbol_white_left_pointing_triangle);
    symbolResources.put((int)'\u25B7', R.string.symbol_white_right_pointing_triangle);
    symbolResources.put((int)'\u25C7', R.string.symbol_white_diamond);
    symbolResources.put((int)'\u2669', R.string.symbol_quarter_note);
    symbolResources.put((int)'\u266A', R.string.symbol_eighth_note);
    symbolResources.put((int)'\u266C', R.string.symbol_beamed_sixteenth_note);
    symbolResources.put((int)'\u2640', R.string.symbol_female);
    symbolResources.put((int)'\u2642', R.string.symbol_male);
    symbolResources.put((int)'\u3010', R.string.symbol_left_black_lenticular_bracket);
    symbolResources.put((int)'\u3011', R.string.symbol_right_black_lenticular_bracket);
    symbolResources.put((int)'\u300C', R.string.symbol_left_corner_bracket);
    symbolResources.put((int)'\u300D', R.string.symbol_right_corner_bracket);
    symbolResources.put((int)'\u2192', R.string.symbol_rightwards_arrow);
    symbolResources.put((int)'\u2193', R.string.symbol_downwards_arrow);
    symbolResources.put((int)'\u00B1', R.string.symbol_plus_minus_sign);
    symbolResources.put((int)'\u2113', R.string.symbol_liter);
    symbolResources.put((int)'\u2103', R.string.symbol_celsius_degree);
    symbolResources.put((int)'\u2109', R.string.symbol_fahrenheit_degree);
    symbolResources.put((int)'\u00A2', R.string.symbol_cent);
    symbolResources.put((int)'\u2252', R.string.symbol_approximately_equals);
    symbolResources.put((int)'\u222B', R.string.symbol_integral);
    symbolResources.put((int)'\u20BD', R.string.symbol_russian_rubl);
  }

  /**
   * context is read only when a resource is used; a plain character returns without touching it.
   * For example, '&' gives the symbol_ampersand text, 'Q' gives symbol_capital_letter formatted
   * with "Q", and 'q' or '7' comes back as "q" or "7".
   */
  public static String getSymbolText(Context context, char symbol) {
    int resId = symbolResources.get((int)symbol);
    if (resId != 0) {
      return context.getString(resId);
    }
    // Character.isUpperCase also accepts non-Latin capitals such as 'Ä' or 'Ω'. A char is one
    // UTF-16 unit, so characters outside the Basic Multilingual Plane arrive as surrogate halves.
    // These match neither test and are returned as a lone surrogate.
    if (Character.isUpperCase(symbol)) {
      return context.getString(R.string.symbol_capital_letter, Character.toString(symbol));
    }
    return Character.toString(symbol);
  }

}
