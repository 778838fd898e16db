"""The kit an explain scene is written with: BeatScene, which plays the scene's BEATS in order and
reports each one to LocalManimRenderer, and code_block, node, connect, highlight and token."""
import textwrap

from manimlib import *
from manimlib.mobject.svg.string_mobject import StringMobject
from pygments.lexers import get_lexer_by_name
from pygments.styles import get_style_by_name

# The runner sits beside the kit and writes the events.
from explain_runner import emit

__all__ = ["BeatScene", "code_block", "node", "connect", "highlight", "token"]

# The frame's edges and the top of the caption's area; a longer list of mobjects on screen is folded.
EDGE_X, EDGE_Y, CAPTION_TOP = 7.1, 4.0, -3.0
LISTED = 12


class Node(VGroup):
    pass


class Token(VGroup):
    pass


class Link(VGroup):
    pass


def code_block(source, language="python", font_size=20):
    """Real code, highlighted token by token, in a monospace font; select_part(text) points at exact text."""
    source = textwrap.dedent(source).strip("\n")
    style = get_style_by_name("monokai")
    colors = {}
    for at, kind, value in get_lexer_by_name(language).get_tokens_unprocessed(source):
        color = style.style_for_token(kind)["color"]
        if color and value.strip():
            colors[(at, at + len(value))] = "#" + color
    return Text(source, font="DejaVu Sans Mono", font_size=font_size, t2c=colors)


def node(label, color=BLUE, width=None):
    """A labelled rounded box."""
    text = Text(label, font_size=24)
    width = width or max(text.get_width() + 0.6, 1.6)
    if text.get_width() > width - 0.3:
        text.set_width(width - 0.3)
    box = RoundedRectangle(width=width, height=text.get_height() + 0.5, corner_radius=0.15)
    box.set_stroke(color, 3).set_fill(color, opacity=0.15)
    return Node(box, text.move_to(box))


def connect(a, b, label=None, color=GREY_B):
    """An arrow from a's edge to b's edge (`.arrow`), with its label above it."""
    arrow = Arrow(a.get_center(), b.get_center(), buff=0)
    direction = b.get_center() - a.get_center()
    arrow.put_start_and_end_on(a.get_boundary_point(direction) + 0.1 * normalize(direction),
                               b.get_boundary_point(-direction) - 0.1 * normalize(direction))
    arrow.set_color(color)
    link = Link(arrow)
    link.arrow = arrow
    if label:
        link.add(Text(label, font_size=20, color=color).next_to(arrow, UP, buff=0.1))
    return link


def highlight(mob, color=YELLOW):
    """A rectangle around a mobject or a selected part of code."""
    return SurroundingRectangle(mob, buff=0.08).set_stroke(color, 3)


def token(text, color=YELLOW):
    """A small pill for a value that moves."""
    label = Text(text, font_size=20).set_color(BLACK)
    height = label.get_height() + 0.25
    pill = RoundedRectangle(width=label.get_width() + 0.4, height=height, corner_radius=height / 2)
    pill.set_fill(color, 1).set_stroke(color, 0)
    return Token(pill, label.move_to(pill))


def text_of(mob):
    texts = [m for m in mob.get_family() if isinstance(m, StringMobject)]
    if not texts:
        return None
    text = " ".join(" ".join(str(getattr(t, "text", t.string)).split()) for t in texts)
    return text if len(text) <= 60 else text[:57] + "..."


def described(mob):
    text = text_of(mob)
    return type(mob).__name__ + (f' "{text}"' if text else "")


def visible(mob):
    return any(m.has_points() for m in mob.get_family())


def layout(shown):
    """The layout problems of what a beat leaves on screen."""
    issues = []
    for mob in shown:
        left, right = mob.get_left()[0], mob.get_right()[0]
        bottom, top = mob.get_bottom()[1], mob.get_top()[1]
        past = [side for side, out in (("left", left < -EDGE_X), ("right", right > EDGE_X),
                                       ("top", top > EDGE_Y), ("bottom", bottom < -EDGE_Y)) if out]
        if past:
            issues.append({"kind": "frame", "message": f"{described(mob)} reaches past the frame's "
                           f"{' and '.join(past)} edge (x from {left:.2f} to {right:.2f}, y from {bottom:.2f} to {top:.2f})"})
        elif bottom < CAPTION_TOP:
            issues.append({"kind": "caption", "message": f"{described(mob)} covers the caption "
                           f"(its bottom is at y = {bottom:.2f}; keep content above y = {CAPTION_TOP:g})"})
    texts = [m for mob in shown for m in mob.get_family() if isinstance(m, StringMobject) and m.has_points()]
    for i, a in enumerate(texts):
        for b in texts[i + 1:]:
            wide = min(a.get_right()[0], b.get_right()[0]) - max(a.get_left()[0], b.get_left()[0])
            high = min(a.get_top()[1], b.get_top()[1]) - max(a.get_bottom()[1], b.get_bottom()[1])
            if wide > 0.05 and high > 0.05:
                issues.append({"kind": "overlap", "message": f"{described(a)} and {described(b)} are over each other"})
    return issues


class BeatScene(Scene):
    """Plays BEATS in order through their beat_<id> methods, each narration a caption at the bottom."""
    BEATS = []
    # Set by the runner: play only the first this many beats; 0 plays them all.
    UNTIL = 0

    def make_caption(self, narration):
        lines = "\n".join(textwrap.wrap(narration, 90))
        caption = Text(lines, font_size=20, color=GREY_A)
        if caption.get_width() > 13:
            caption.set_width(13)
        return caption.to_edge(DOWN, buff=0.2)

    def construct(self):
        beats = self.BEATS[:self.UNTIL] if self.UNTIL > 0 else self.BEATS
        caption = None
        for index, (id, title, narration) in enumerate(beats, 1):
            if caption is not None:
                self.remove(caption)
            caption = self.make_caption(narration) if narration.strip() else None
            if caption is not None:
                self.add(caption)
            plays = self.num_plays
            emit("beat", id=id, index=index, title=title, start=round(float(self.time), 2), plays=plays)
            getattr(self, "beat_" + id)()
            shown = [m for m in self.mobjects if m is not caption and m is not self.frame and visible(m)]
            emit("beat_end", id=id, index=index, end=round(float(self.time), 2), plays=self.num_plays - plays,
                 on_screen=[{"kind": type(m).__name__, "x": round(float(m.get_x()), 2), "y": round(float(m.get_y()), 2),
                             "width": round(float(m.get_width()), 2), "height": round(float(m.get_height()), 2),
                             "text": text_of(m)} for m in shown[:LISTED]],
                 issues=layout(shown),
                 folded={kind: sum(1 for m in shown[LISTED:] if type(m).__name__ == kind)
                         for kind in {type(m).__name__ for m in shown[LISTED:]}})
