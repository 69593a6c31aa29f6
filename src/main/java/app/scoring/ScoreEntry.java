package app.scoring;

/**
 * The place of one component in a {@link DataSet} table (implemented by {@link Scoreline}).
 */
public interface ScoreEntry {
}
