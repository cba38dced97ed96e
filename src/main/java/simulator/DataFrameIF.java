package simulator;

// Interfaz para las tramas/paquetes de datos.

public interface DataFrameIF
{
	/**
	 * Data frames carry a seq plus a piggybacked ack.
	 */
	public int    kind();
	public int    seq();
	public int    ack();
	public int[]  ackvec();
	public String info();
}
