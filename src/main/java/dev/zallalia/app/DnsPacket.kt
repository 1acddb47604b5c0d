package dev.zallalia.app

fun u16(bytes: ByteArray, i: Int) = ((bytes[i].toInt() and 255) shl 8) or (bytes[i + 1].toInt() and 255)

fun readQuestion(packet: ByteArray, start: Int, limit: Int): Question? {
    val labels = mutableListOf<String>()
    var index = start
    // Returns null on a compressed label (top two bits set), on a label that runs past limit, or
    // when no zero terminator is found. For example, "a.bc" at offset s ends its labels at s+5 and
    // returns end s+10.
    while (index < limit) {
        val size = packet[index].toInt() and 255
        // The terminating zero label is followed by QTYPE and QCLASS.
        if (size == 0) return if (index + 5 <= limit) Question(labels.joinToString("."), index + 5) else null
        if (size and 192 != 0 || index + size + 1 > limit) return null
        labels += String(packet, index + 1, size, Charsets.US_ASCII)
        index += size + 1
    }
    return null
}

// Builds a reply that answers the question with 0.0.0.0.
fun refuse(packet: ByteArray, dns: Int, end: Int): ByteArray {
    // Keeps the query header and question. Bytes 2 and 3 become the response flags, and bytes 6
    // and 7 set the answer count to one.
    val output = packet.copyOfRange(dns, end) + byteArrayOf(-64, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0)
    output[2] = 129.toByte()
    output[3] = 128.toByte()
    output[6] = 0
    output[7] = 1
    return output
}

// Wraps a DNS payload in an IPv4/UDP packet addressed back to the sender of the original packet.
fun wrap(packet: ByteArray, ip: Int, dns: ByteArray): ByteArray {
    val output = ByteArray(ip + 8 + dns.size)
    packet.copyInto(output, 0, 0, ip)
    // Swaps the IPv4 source address (bytes 12 to 15) with the destination address (bytes 16 to
    // 19).
    repeat(4) {
        val temp = output[12 + it]
        output[12 + it] = output[16 + it]
        output[16 + it] = temp
    }
    val totalLength = output.size
    output[2] = (totalLength ushr 8).toByte()
    output[3] = totalLength.toByte()
    // The header checksum field must be zero while summing, and is then filled with the result.
    output[10] = 0
    output[11] = 0
    val sum = checksum(output, ip)
    output[10] = (sum ushr 8).toByte()
    output[11] = sum.toByte()
    val sourcePort = u16(packet, ip)
    val targetPort = u16(packet, ip + 2)
    put16(output, ip, targetPort)
    put16(output, ip + 2, sourcePort)
    put16(output, ip + 4, dns.size + 8)
    // A UDP checksum of zero over IPv4 means no checksum.
    put16(output, ip + 6, 0)
    dns.copyInto(output, ip + 8)
    return output
}

private fun put16(bytes: ByteArray, position: Int, value: Int) {
    bytes[position] = (value ushr 8).toByte()
    bytes[position + 1] = value.toByte()
}

private fun checksum(bytes: ByteArray, length: Int): Int {
    var sum = 0
    var index = 0
    while (index < length - 1) {
        sum += u16(bytes, index)
        index += 2
    }
    if (index < length) sum += (bytes[index].toInt() and 255) shl 8
    // Folds carries back into the low 16 bits, so 0x1FFFE becomes 0xFFFF. An odd trailing byte was
    // added as a high byte padded with zero.
    while (sum ushr 16 != 0) sum = (sum and 65535) + (sum ushr 16)
    return sum.inv() and 65535
}
