package zennelio.chart;

/** Receives the overlay's button actions. */
public interface ActionListener {
}
