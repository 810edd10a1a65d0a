package com.melridor.run.second.ui.data;

/**
 * The per-sport totals of the personal statistics; the same data as TotalSummary.
 */
public class TotalStats extends TotalSummary {
}
