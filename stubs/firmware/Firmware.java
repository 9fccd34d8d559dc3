// Stand-in: firmware del radio de mentira (firmware.bin y sram.bin) para el Vocoder. El firmware de verdad es
// codigo de un equipo que aqui no se tiene; con el firmware.bin y el sram.bin del radio este no hace falta.
// Solo pone dos rutinas Thumb en las direcciones que llama Vocoder; el build lo ejecuta y deja los dos
// ficheros en la carpeta que se le pasa (target/assets).

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Firmware {

    // firmware.bin se carga en 0x0800C000 (FW_EN).
    static final int DECODE = 0x08051248 - 0x0800C000; // 0x45248
    static final int ENCODE = 0x08050D90 - 0x0800C000; // 0x44D90

    // DECODE(r0 = salida, r1 = 80 muestras, r2 = 49 bits, uno por byte par):
    // muestra k = bit (k mod 49) * 0x2000.
    static final int[] DECODIFICA = {
        0xb430, // push  {r4, r5}
        0x2300, // movs  r3, #0          k
        0x2400, // movs  r4, #0          k mod 49
        0x0065, // lsls  r5, r4, #1
        0x5d55, // ldrb  r5, [r2, r5]    bit
        0x036d, // lsls  r5, r5, #13     * 0x2000
        0x8005, // strh  r5, [r0]
        0x3002, // adds  r0, #2
        0x3401, // adds  r4, #1
        0x2c31, // cmp   r4, #49
        0xd100, // bne   +2
        0x2400, // movs  r4, #0
        0x3301, // adds  r3, #1
        0x428b, // cmp   r3, r1
        0xdbf3, // blt   al ldrb
        0xbc30, // pop   {r4, r5}
        0x4770, // bx    lr
    };

    // ENCODE(r0 = 49 bits de salida, uno por byte par, r2 = 80 muestras): bit i = signo de la muestra i.
    static final int[] CODIFICA = {
        0xb430, // push  {r4, r5}
        0x2300, // movs  r3, #0          i
        0x005c, // lsls  r4, r3, #1
        0x5b15, // ldrh  r5, [r2, r4]    muestra
        0x0bed, // lsrs  r5, r5, #15     signo
        0x5505, // strb  r5, [r0, r4]
        0x3301, // adds  r3, #1
        0x2b31, // cmp   r3, #49
        0xdbf8, // blt   al lsls
        0xbc30, // pop   {r4, r5}
        0x4770, // bx    lr
    };

    static void poner(byte[] fw, int en, int[] codigo) {
        for (int i = 0; i < codigo.length; i++) {
            fw[en + 2 * i] = (byte) codigo[i];
            fw[en + 2 * i + 1] = (byte) (codigo[i] >> 8);
        }
    }

    public static void main(String[] args) throws IOException {
        Path carpeta = Path.of(args.length > 0 ? args[0] : "target/assets");
        Files.createDirectories(carpeta);
        byte[] fw = new byte[DECODE + 2 * DECODIFICA.length];
        poner(fw, DECODE, DECODIFICA);
        poner(fw, ENCODE, CODIFICA);
        Files.write(carpeta.resolve("firmware.bin"), fw);
        Files.write(carpeta.resolve("sram.bin"), new byte[1024]);
    }
}
