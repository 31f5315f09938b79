/*
 * Plain pair with public fields; nothing here copies or checks the params array, so every holder
 * shares it.
 */
package infinity.skat.client;

/**
 * Команда сервера: имя и параметры, разобранные PacketReader из строки "$NAME;p1;p2*XX".
 */
public class SkatCommand {
	public String name;
	public String[] params;

	public SkatCommand(String name, String[] params) {
		this.name = name;
		this.params = params;
	}
}
