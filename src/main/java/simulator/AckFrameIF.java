package simulator;

// Interfaz para las tramas/paquetes de confirmación.

public interface AckFrameIF
{
	/**
	 * Implemented by confirmation frames; kind() tells them apart.
	 */
	public int    kind();
	public int    ack();
	public int[]  ackvec();
}
