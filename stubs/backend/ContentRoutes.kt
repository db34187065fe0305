// Stand-in for the app's server: onboarding and promotions (with generated images), app version, inbox, support.
package stubs.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO

internal fun BackendStandIn.contentRoutes() {
    on("GET", "api/client/onboarding", auth = false) { state.arr("onboarding") }
    on("GET", "api/client/promotions", auth = false) {
        val layouts = query["layouts"]?.split(',')?.map { it.trim().uppercase() }
        state.arr("promotions").filter { layouts == null || (it.o().s("layout") ?: "CARD") in layouts }
    }
    on("GET", "media/{}", auth = false) {
        if (!params[0].endsWith(".png")) notFound("NOT_FOUND", "Файл не найден")
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val rgb = params[0].hashCode() or 0x404040
        for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, if ((x / 12 + y / 12) % 2 == 0) rgb else 0x202020)
        Raw(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
    on("GET", "api/client/app-version", auth = false) {
        with(state.app) {
            obj("versionCode" to versionCode, "versionName" to versionName, "mandatory" to mandatory, "changelog" to changelog,
                "sizeBytes" to apk.size, "downloadUrl" to "${baseUrl}app/update-$versionCode.apk")
        }
    }
    on("GET", "app/{}", auth = false) { Raw(200, "application/vnd.android.package-archive", state.app.apk) }

    on("GET", "api/client/notifications") {
        account.notifications.map {
            obj("id" to it.id, "campaignId" to it.campaignId, "title" to it.title, "body" to it.body, "emoji" to it.emoji,
                "status" to if (it.readAt == null) "DELIVERED" else "READ", "createdAt" to it.createdAt,
                "deliveredAt" to it.createdAt, "readAt" to it.readAt, "ticketId" to it.ticketId)
        }
    }
    on("GET", "api/client/notifications/unread-count") { obj("count" to account.notifications.count { it.readAt == null }) }
    on("POST", "api/client/notifications/read-all") {
        account.notifications.filter { it.readAt == null }.forEach { it.readAt = Instant.now() }
        ok
    }
    on("POST", "api/client/notifications/{}/read") {
        val n = account.notifications.firstOrNull { it.id == params[0] } ?: notFound("NOT_FOUND", "Уведомление не найдено")
        if (n.readAt == null) n.readAt = Instant.now()
        ok
    }

    on("GET", "api/client/support") {
        account.tickets.sortedByDescending { it.messages.last().createdAt }.map { t ->
            val last = t.messages.last()
            ticket(t, "lastMessage" to obj("ticketId" to t.id, "body" to last.body, "authorType" to last.authorType, "createdAt" to last.createdAt))
        }
    }
    on("POST", "api/client/support") {
        val subject = body.s("subject")?.trim().orEmpty()
        val text = body.s("body")?.trim().orEmpty()
        if (subject.isEmpty() || text.isEmpty()) bad("Заполните тему и текст обращения")
        val t = Ticket(state.nextId("t"), subject).also { account.tickets += it }
        t.messages += Message(state.nextId("m"), t.id, "USER", text, null, null)
        val reply = "Здравствуйте! Мы получили ваше обращение «$subject» и ответим в ближайшее время."
        t.messages += Message(state.nextId("m"), t.id, "SUPPORT", reply, null, null)
        state.notify(account, "Ответ поддержки", reply, ticketId = t.id, emoji = "💬")
        ticket(t)
    }
    on("GET", "api/client/support/{}") { findTicket().let { t -> obj("ticket" to ticket(t), "messages" to t.messages.map { message(it) }) } }
    on("POST", "api/client/support/{}/messages") {
        val t = findTicket()
        if (t.status == "CLOSED") throw ApiError(409, "TICKET_CLOSED", "Обращение закрыто")
        val text = body.s("body")?.trim().orEmpty()
        if (text.isEmpty() && body.s("attachmentUrl") == null) bad("Пустое сообщение")
        message(Message(state.nextId("m"), t.id, "USER", text, body.s("attachmentUrl"), body.s("attachmentType")).also { t.messages += it })
    }
    on("POST", "api/client/support/{}/read") {
        findTicket().messages.filter { it.authorType != "USER" && it.readAt == null }.forEach { it.readAt = Instant.now() }
        ok
    }
    on("POST", "api/client/support/{}/close") {
        findTicket().status = "CLOSED"
        ok
    }
}

private fun BackendStandIn.Call.findTicket() =
    account.tickets.firstOrNull { it.id == params[0] } ?: notFound("TICKET_NOT_FOUND", "Обращение не найдено")

private fun ticket(t: Ticket, vararg extra: Pair<String, Any?>) = obj(
    "id" to t.id, "subject" to t.subject, "status" to t.status, "lastMessageAt" to t.messages.last().createdAt,
    "unreadByUser" to t.messages.count { it.authorType != "USER" && it.readAt == null }, "createdAt" to t.createdAt, *extra,
)

private fun message(m: Message) = obj(
    "id" to m.id, "ticketId" to m.ticketId, "authorType" to m.authorType, "body" to m.body,
    "attachmentUrl" to m.attachmentUrl, "attachmentType" to m.attachmentType, "createdAt" to m.createdAt, "readAt" to m.readAt,
)
